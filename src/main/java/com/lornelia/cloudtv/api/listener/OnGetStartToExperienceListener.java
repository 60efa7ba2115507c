/*
 * Receives start results: a successful reply arrives parsed first, then as raw text; any failure
 * arrives as a message.
 */
package com.lornelia.cloudtv.api.listener;

import com.lornelia.cloudtv.io.experienceprocess.GetStartToExperienceRes;

public interface OnGetStartToExperienceListener {
    public abstract void OnGetStartToExperienceSuccess(String res);
    public abstract void OnGetStartToExperienceSuccess(GetStartToExperienceRes res);

    public abstract void OnGetStartToExperienceFailed(String error);
}
