/*
 * Mutable holder for one parsed record: its name, property nodes and a status number that starts
 * at 1.
 */
package net.daum.android.air.activity.talk.vcard;

import java.util.ArrayList;

public class VNode {

    public String VName;

    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();

    public int parseStatus = 1;
}
