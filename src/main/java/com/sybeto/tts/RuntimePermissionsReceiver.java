/*
 * Serializable callback receiving permission results as one string.
 */
package com.sybeto.tts;

import java.io.Serializable;

interface RuntimePermissionsReceiver extends Serializable {
    void OnPermissionResult(String results);
}
