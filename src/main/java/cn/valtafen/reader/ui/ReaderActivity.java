/*
 * Reader activity that adds nothing to its base class beyond passing onCreate through to it.
 */
package cn.valtafen.reader.ui;

import android.os.Bundle;

/**
 * @功能描述 : 专辑阅读页面
 * 
 */

public class ReaderActivity extends ReaderBaseActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
}
