/*
 * Shows one app's icon and name with contrast and speed sliders and three mode tiles, saving every
 * change straight into that app's AppSetEntity. setParameter must be called before the dialog is
 * shown, because onCreate reads appInfo and every listener writes into the entity it loaded. The
 * starting slider positions and the selected mode come from AppInfo, while every later change is
 * written to the stored entity through AppSetDbUtil.put.
 */
package com.peldevo.dslink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.peldevo.dslink.AppInfo;
import com.peldevo.dslink.R;
import com.peldevo.dslink.db.AppSetDbUtil;
import com.peldevo.dslink.db.AppSetEntity;

public class AppSetDialog extends Dialog {

    private AppInfo appInfo;


    private ImageView ivBack;
    private TextView tvAppName;
    private ImageView ivAppIcon;


    private TextView tvContrast;
    private SeekBar sbContrast;


    private TextView tvSpeed;
    private SeekBar sbSpeed;

    private ConstraintLayout clGraphicMode;
    private ImageView ivGraphicMode;
    private TextView tvGraphicMode;


    private ConstraintLayout clTextMode;
    private ImageView ivTextMode;
    private TextView tvTextMode;

    private ConstraintLayout clDisplayMode;
    private ImageView ivDisplayMode;
    private TextView tvDisplayMode;


    /**
     * Loaded by setParameter and changed in place by every slider move and mode tap, then written
     * back with AppSetDbUtil.put.
     */
    private AppSetEntity appSetEntity;



    public void setParameter(AppInfo appInfo) {
        this.appInfo = appInfo;
       // The entity is looked up by package name, and every later write goes to whatever this
       // returns.
       appSetEntity = AppSetDbUtil.query(appInfo.packageName);
    }

    public AppSetDialog(@NonNull Context context) {
        super(context);
    }

    public AppSetDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected AppSetDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_set);

        ivBack = findViewById(R.id.iv_back);
        ivAppIcon = findViewById(R.id.iv_app_icon);
        tvAppName = findViewById(R.id.tv_app_name);

        tvContrast = findViewById(R.id.tv_contrast);
        sbContrast = findViewById(R.id.sb_contrast);

        tvSpeed = findViewById(R.id.tv_speed);
        sbSpeed = findViewById(R.id.sb_speed);


        clGraphicMode = findViewById(R.id.cl_graphic_mode);
        ivGraphicMode = findViewById(R.id.iv_graphic_mode);
        tvGraphicMode = findViewById(R.id.tv_graphic_mode);


        clTextMode = findViewById(R.id.cl_text_mode);
        ivTextMode = findViewById(R.id.iv_text_mode);
        tvTextMode = findViewById(R.id.tv_text_mode);

        clDisplayMode = findViewById(R.id.cl_display_mode);
        ivDisplayMode = findViewById(R.id.iv_display_mode);
        tvDisplayMode = findViewById(R.id.tv_display_mode);



        ivAppIcon.setImageDrawable(appInfo.icon);
        tvAppName.setText(appInfo.label);
        // Slider progress starts at 0 while stored values start at 1, so a contrast of 5 shows as
        // progress 4. These calls run before any listener is attached, so they write nothing.
        sbContrast.setProgress(appInfo.contrast-1);
        sbSpeed.setProgress(appInfo.speed-1);


        tvSpeed.setText(""+appInfo.speed);
        tvContrast.setText(""+appInfo.contrast);

        // isInit true only restyles the tiles and leaves the database untouched.
        changeMode(appInfo.mode,true);


        ivBack.setOnClickListener(view -> dismiss());

        sbContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Adding 1 undoes the offset, so progress 4 displays and stores 5. This also runs
                // when changeMode moves the slider to a different value.
                tvContrast.setText(String.valueOf(i + 1));

                appSetEntity.contrast = i+1;
                // Every step of a drag is saved at once, not only when the finger is lifted.
                AppSetDbUtil.put(appSetEntity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tvSpeed.setText(String.valueOf(i + 1));

                appSetEntity.speed=i+1;
                AppSetDbUtil.put(appSetEntity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Tile-to-mode mapping: text is 2, graphic is 3 and display is 4.
        clTextMode.setOnClickListener(view -> {

            changeMode(2,false);


        });
        clGraphicMode.setOnClickListener(view -> {

            changeMode(3,false);

        });
        clDisplayMode.setOnClickListener(view -> {
            changeMode(4,false);

        });

    }

    /**
     * When isInit is false, the mode is saved together with a preset contrast before the tiles are
     * restyled. Mode 2 sets contrast 5, mode 3 sets 3, and any other value sets contrast 1 and
     * mode 4. Each preset moves the slider to contrast minus 1.
     */
    private void changeMode(int mode, boolean isInit) {

        if (!isInit){
            if (mode==2){
                // If this changes the slider value, the contrast listener also stores the entity,
                // just before the put below.
                sbContrast.setProgress(4);
                appSetEntity.contrast=5;
                appSetEntity.mode=2;
                AppSetDbUtil.put(appSetEntity);
            }else if (mode==3){
                sbContrast.setProgress(2);
                appSetEntity.contrast=3;
                appSetEntity.mode=3;
                AppSetDbUtil.put(appSetEntity);
            }else {
                sbContrast.setProgress(0);
                appSetEntity.contrast=1;
                appSetEntity.mode=4;
                AppSetDbUtil.put(appSetEntity);
            }
        }


        // Only the tile whose number equals mode is highlighted. A mode outside 2 to 4, which can
        // arrive from AppInfo during setup, highlights no tile.
        clTextMode.setBackgroundResource(mode==2?R.drawable.mode_select_bg:R.drawable.ic_mode_background);
        tvTextMode.setTextColor(mode==2?Color.parseColor("#FFFFFFFF"):Color.parseColor("#FF333333"));
        ivTextMode.setBackgroundResource(mode==2?R.drawable.ic_text_wihte:R.drawable.ic_text);

        clGraphicMode.setBackgroundResource(mode==3?R.drawable.mode_select_bg:R.drawable.ic_mode_background);
        tvGraphicMode.setTextColor(mode==3?Color.parseColor("#FFFFFFFF"):Color.parseColor("#FF333333"));
        ivGraphicMode.setBackgroundResource(mode==3?R.drawable.ic_graphic_white:R.drawable.ic_graphic);

        clDisplayMode.setBackgroundResource(mode==4?R.drawable.mode_select_bg:R.drawable.ic_mode_background);
        tvDisplayMode.setTextColor(mode==4?Color.parseColor("#FFFFFFFF"):Color.parseColor("#FF333333"));
        ivDisplayMode.setBackgroundResource(mode==4?R.drawable.ic_display_white:R.drawable.ic_display);
    }


    @Override
    protected void onStart() {

        super.onStart();
        Window dialogWindow = getWindow();
        // A transparent window background means only the layout's own drawn shape is visible.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }
}
