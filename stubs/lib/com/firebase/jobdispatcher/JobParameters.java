/*
 * Stand-in for Firebase JobDispatcher's JobParameters: what a started job was given, its tag and
 * the extras of the intent that started its service.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    /** The extras the job was started with, or null when the intent carried none. */
    Bundle getExtras();

    /** The job's tag: the starting intent's action, or the service class name when it has none. */
    String getTag();
}
