package cn.valtafen.ui;

/**
 * Written by hand in the style of the AndroidAnnotations classes, since other classes extend it.
 * BaseActivity has no views, extras or clicks of its own, so nothing is bound here: the title bar
 * is set up by cn.valtafen.build.ui.BaseActivity_.
 */
public abstract class BaseActivity_
    extends BaseActivity
{

}
