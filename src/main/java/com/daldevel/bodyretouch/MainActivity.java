/*
 * The launcher screen binds three buttons to the three editor classes. A tap opens GalleryActivity
 * with that editor's class name in EXTRA_EDITOR, and the gallery then opens the editor on the
 * chosen photo.
 */
package com.daldevel.bodyretouch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher screen: each button opens the gallery to pick a photo for its editor.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        offer(R.id.btn_slim, SlimActivity.class);
        offer(R.id.btn_taller, TallerActivity.class);
        offer(R.id.btn_sexy, SexyActivity.class);
    }

    /**
     * The class is final so the click listener can capture it.
     */
    private void offer(int buttonId, final Class<? extends Activity> editor) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GalleryActivity.class)
                        .putExtra(GalleryActivity.EXTRA_EDITOR, editor.getName()));
            }
        });
    }
}
