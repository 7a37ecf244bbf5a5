/*
 * Builds a progress dialog from a fixed style and layout, and animates its progress image whenever
 * the dialog gains focus. create builds each dialog and records it in the static current field,
 * which onWindowFocusChanged checks before starting the animation.
 */
package com.lannoro.vis.eagvisentertainment.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.lannoro.vis.eagvisentertainment.R;

public class LoadingDialog extends Dialog {

	private Context context;
	/**
	 * Set only by create; until create has run once, focus changes start no animation, even for a
	 * dialog built with the public constructor.
	 */
	private static LoadingDialog current;
	private ImageView progressView;

	public LoadingDialog(Context context, int themeResId) {
		super(context, themeResId);
		this.context = context;
	}

	public static LoadingDialog create(Context context) {
		current = new LoadingDialog(context, R.style.MyDialog);
		current.setContentView(R.layout.dialog_layout);
		current.setCanceledOnTouchOutside(true);
		return current;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restarts the animation of this dialog's own view each time focus is gained.
		if (hasFocus && current !=null){
			 progressView = findViewById(R.id.ivProgress);
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.dialog_progress_anim);
			progressView.startAnimation(anim);
		}
	}
}
