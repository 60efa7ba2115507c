/*
 * Lazily creates one shared TextCache using double-checked locking on the class. Its only action
 * stores a crash message under the "crash_msg" key through SaveInfo.
 */
package com.lornelia.utils.disklrucache;

import android.content.Context;
import android.os.Handler;

import com.lornelia.utils.Log;
import com.lornelia.utils.SaveInfo;

public class TextCache{

    private static TextCache mInstance;
    private static Handler handler = new Handler();


    /**
     * @return  instance of TextCache
     */
    public static TextCache init() {

        if (mInstance == null) {
            synchronized (TextCache.class) {
                if (mInstance == null) {
                    mInstance = new TextCache();
                }
            }
        }
        return mInstance;
    }

    /**
     * Each call overwrites the previous value, so only the latest crash message is kept.
     */
    public void saveCrashMsg(String crashMsg,Context context){
        Log.d("BY", "save crashMsg....");
        SaveInfo.saveStringInfo("crash_msg",crashMsg,context);
    }

}
