/*
 * Binds the build_edit_image layout to EditImageBasicActivity_ and adds no behaviour of its own.
 */
package cn.valtafen.build.ui;

import cn.valtafen.R;

import com.googlecode.androidannotations.annotations.EActivity;

@EActivity(R.layout.build_edit_image)
public class EditImageActivity extends EditImageBasicActivity_ {

}
