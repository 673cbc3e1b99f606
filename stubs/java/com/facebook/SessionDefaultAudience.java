// Stand-in for the Facebook SDK's SessionDefaultAudience: permission requests are never sent here.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
