// Stand-in written for this project for Firebase, whose push service cannot be reached from here.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
