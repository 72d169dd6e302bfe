package cn.valtafen.reader.ui.widget;

import android.view.animation.Animation;

/**
 * @功能描述 : 阅读页翻页时的动画处理
 * 
 */
public class PageAnimation extends Animation{
}
