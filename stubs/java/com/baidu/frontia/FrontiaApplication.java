package com.baidu.frontia;

import android.app.Application;

/**
 * Stand-in for the Baidu Frontia SDK's Application base class (no registry serves it): a plain
 * Application.
 */
public class FrontiaApplication extends Application {
}
