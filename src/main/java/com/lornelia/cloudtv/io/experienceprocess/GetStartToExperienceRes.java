package com.lornelia.cloudtv.io.experienceprocess;

/**
 * Reply of the "active" (start the trial) request. No caller reads its fields.
 */
public class GetStartToExperienceRes {
}
