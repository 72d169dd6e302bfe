package cn.valtafen.build.ui;

/**
 * Adds nothing to EditImageBasicActivity_; it only gives it a separate activity class.
 */
public class EditImageActivity extends EditImageBasicActivity_ {

}
