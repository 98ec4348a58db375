package com.BelveTra.TeeGrizzley;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows the splash layout and swaps to launch_image after timer ms. It then opens Start after
 * another timer ms.
 */
public class SplashScreen extends Activity {

    private int timer = 3000; // ms before going to next screen
    private int resId = R.drawable.launch_image;
    private boolean imageSwap = false;


    /**
     * Set elsewhere so that this activity finishes when it is resumed.
     */
    public static boolean closeApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // setup window
        setContentView(R.layout.splash_screen); // show view

        int livesOnOrOff = getResources().getInteger(R.integer.livesonoroff);


        TextView tvCountdown = findViewById(R.id.tvCountdown);
        // Shows the life refill interval in minutes. The text is hidden when livesonoroff is 0.
        tvCountdown.setText(getResources().getString(R.string.newlives,getResources().getInteger(R.integer.timelivesreset)));

        if(livesOnOrOff==0) tvCountdown.setVisibility(View.GONE);



        // GO TO THE NEXT SCREEN AFTER x AMOUNT OF TIME
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                // Once the activity is finishing, as after back, nothing more is shown or opened.
                if (isFinishing()) return;
                // The first run swaps the background and reposts itself. The second run starts
                // Start, so the screen advances after 6000 ms in total.
                if (imageSwap) {
                    // BACKGROUND CHANGED ALREADY SO GO TO GAME SCREEN
                    startMainScreen();
                    // Clears any pending posts so that Start is launched only once.
                    h.removeCallbacksAndMessages(null);
                } else {
                    // CHANGE BACKGROUND AND WAIT AGAIN BEFORE GOING TO GAME SCREEN
                    RelativeLayout layout = findViewById(R.id.rlsplash);
                    layout.setBackgroundResource(resId);
                    imageSwap = true;
                    h.postDelayed(this, timer);
                }
            }
        }, timer); // delay before execution of first call of run method
    }


    private void startMainScreen() {
        // GO TO HOME SCREEN
        Intent newAct = new Intent(this, Start.class);
        startActivity(newAct);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Returning here from a later screen ends the activity instead of showing the splash
        // again.
        if (closeApp){
            // CLOSE APP IF REQUESTED
            closeApp = false;
            finish();
        }
    }

}
