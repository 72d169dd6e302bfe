package cn.valtafen.reader.ui;

import android.app.Activity;

/**
 * @功能描述 : 阅读器页面的基类
 *
 */
public class ReaderBaseActivity extends Activity{
	
}
