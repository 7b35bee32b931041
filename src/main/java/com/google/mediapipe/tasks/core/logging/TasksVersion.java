/*
 * Holds a fixed version string constant in a class that cannot be instantiated.
 */
package com.google.mediapipe.tasks.core.logging;

final class TasksVersion {
    static final String MEDIAPIPE_VERSION = "1.2.3";
    private TasksVersion() {}
}
