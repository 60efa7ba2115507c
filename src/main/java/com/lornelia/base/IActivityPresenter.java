/*
 * Declares activity lifecycle callbacks, from creation through saving state, for a presenter to
 * implement.
 */
package com.lornelia.base;

import android.os.Bundle;

public interface IActivityPresenter {
     void onCreate(Bundle savedInstanceState);

     void onStart();

     void onResume();

     void onStop();

     void onPause();

     void onDestory();

     void onSaveInstanceState(Bundle outState);
}
