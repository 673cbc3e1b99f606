// Stand-in for the Facebook SDK's GraphUser: a Facebook user (id, name); none is ever returned here.
package com.facebook.model;

public interface GraphUser extends GraphObject {
    public String getId();

    public String getName();
}
