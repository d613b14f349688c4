/*
 * Inflates a layout holding one image whose background is a frame animation, and starts that
 * animation. Both constructors call init, which inflates the layout, finds the image and hands off
 * to initAnimationDrawable.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvoria.eReader.R;

public class LoadAnimationView extends RelativeLayout{

    ImageView LoadAnimationImg;
    AnimationDrawable animDrawable;
    String mPath;

    public LoadAnimationView(Context context) {
        super(context);
        init();
    }

    public LoadAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init(){

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_load_animation, this);

        LoadAnimationImg = (ImageView) findViewById(R.id.load_animation_img);

        initAnimationDrawable();
    }

    public void initAnimationDrawable() {
        // The cast requires the layout to give this image an AnimationDrawable background; any
        // other drawable throws ClassCastException.
        animDrawable = (AnimationDrawable) LoadAnimationImg.getBackground();
        // The start is posted to the image's message queue, so it runs after construction on the
        // UI thread rather than inside the constructor.
        LoadAnimationImg.post(new Starter());
    }

    class Starter implements Runnable {
        @Override
        public void run() {
            animDrawable.start();
        }
    }
}
