/*
 * Supplies section labels and positions, and displays the selected section.
 */
package net.daum.android.air.activity.friends;

public interface FriendSectionIndexer {
    String[] getSections();
    int getPositionForSection(int sectionIndex);
    public void drawSectionText(int selectedIndex);
}
