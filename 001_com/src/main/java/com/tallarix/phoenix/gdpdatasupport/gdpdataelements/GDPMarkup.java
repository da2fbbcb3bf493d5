/*
 * Encodes layout markup items (pages, group starts and ends, headings and horizontal rules) as
 * bytes in a caller-supplied buffer. Each concrete subclass writes its bytes from pos in
 * getGDPItemBytes and reports its size in getGDPItemBytesLength, so a caller can size the buffer
 * before writing. Page returns the count of bytes it actually wrote, while the other writers
 * return their computed length. StartGroup and EndGroup share the int group value held by Group
 * and write it as two bytes.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class GDPMarkup extends GDPAbstractElement {

  /**
   * Every markup item answers false, so none of them counts as a simple field.
   */
  public boolean isSimpleField() {
    return false;
  }

  public static class Page extends GDPMarkup {

    /**
     * Each name is later written as a one-byte length followed by its bytes, and the name count
     * also takes a single byte.
     */
    private String[] pageNames;

    public JComponent getDefaultComponent(JPanel topComp) {
      return null;
    }

    public Page() {
    }

    public Page(String[] pageNames) {
      this();
      this.setPageNames(pageNames);
    }

    public String[] getPageNames() {
      return pageNames;
    }

    public void setPageNames(String[] pageNames) {
      this.pageNames = pageNames;
    }

    /**
     * pageNames must be set and buf must have room from pos. For example, names {"A","BC"} write
     * 0, 0x45 and 2, then 1 and 'A', then 2, 'B' and 'C', for 8 bytes in all, returned as pos
     * minus startingPos.
     */
    public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
      byte[] byteArray;
      int startingPos;

      startingPos = pos;
      buf[pos++] = (byte) 0; // XS_MARKUP_TAG
      buf[pos++] = (byte) 0x45; // GDP_PAGE_TAG
      buf[pos++] = (byte) pageNames.length; // GDP_PAGE_NUM_PAGES_PARAM

      for (int i = 0; i < pageNames.length; i++) {
        byteArray = pageNames[i].getBytes();
        buf[pos++] = (byte) byteArray.length; // GDP_PAGE_PAGE_NAME_SIZE_PARAM
        System.arraycopy(byteArray, 0, buf, pos, byteArray.length);
        pos += byteArray.length; // GDP_PAGE_PAGE_NAME_PARAM
      }
      return (pos - startingPos);
    }

    /**
     * This mirrors getGDPItemBytes with three header bytes plus, for each name, one length byte
     * and its characters. For {"A","BC"} that gives 3 + 2 + 3 = 8.
     */
    public int getGDPItemBytesLength(boolean zeroValue) {
      int numBytes = 1 + 2; // length for XS_MARKUP_TAG & GDP_PAGE_TAG &
      // GDP_PAGE_NUM_PAGES_PARAM
      for (int i = 0; i < pageNames.length; i++) {
        numBytes += pageNames[i].length() + 1;
      }
      return numBytes;
    }
  }

  public static abstract class Group extends GDPMarkup {

    /**
     * Only the low 16 bits are written, high byte first.
     */
    private int groupEnum;

    public JComponent getDefaultComponent(JPanel topComp) {
      return null;
    }

    public Group() {
    }

    public Group(int groupEnum) {
      this.groupEnum = groupEnum;
    }

    public int getGroupEnum() {
      return groupEnum;
    }

    public void setGroupEnum(int groupEnum) {
      this.groupEnum = groupEnum;
    }
  }

  public static class StartGroup extends GDPMarkup.Group {

    public StartGroup() {
    }

    public StartGroup(int groupEnum) {
      super(groupEnum);
    }

    /**
     * The name's length byte and its bytes come before the tag. A group value of 0x1234 then
     * writes 0x12 followed by 0x34.
     */
    public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
      buf[pos++] = (byte) this.getName().length();
      byte[] byteArray = this.getName().getBytes();
      System.arraycopy(byteArray, 0, buf, pos, byteArray.length);
      pos += byteArray.length; // XS_NAME_SIZE_PARAM & XS_NAME_PARAM
      buf[pos++] = (byte) 0x42; // XS_MARKUP_TAG | XS_MARKUP_GROUP_TAG |
      // XS_MARKUP_GROUP_EXPANDED
      buf[pos++] = (byte) (this.getGroupEnum() >> 8);
      buf[pos++] = (byte) this.getGroupEnum(); // XS_VALUE_PARAM
      return this.getGDPItemBytesLength(false);
    }

    public int getGDPItemBytesLength(boolean zeroValue) {
      // The 4 covers the name-length byte, the tag byte and the two group-value bytes.
      return this.getName().length() + 4;
    }
  }

  public static class EndGroup extends GDPMarkup.Group {

    public EndGroup() {
    }

    public EndGroup(int groupEnum) {
      super(groupEnum);
    }

    /**
     * The layout has a fixed size of two tag bytes followed by the two group-value bytes.
     */
    public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
      buf[pos++] = (byte) 0; // XS_MARKUP_TAG
      buf[pos++] = (byte) 0x43; // XS_MARKUP_GROUP_TAG | XS_MARKUP_GROUP_END
      buf[pos++] = (byte) (this.getGroupEnum() >> 8);
      buf[pos++] = (byte) this.getGroupEnum(); // XS_VALUE_PARAM
      return this.getGDPItemBytesLength(false);
    }

    public int getGDPItemBytesLength(boolean zeroValue) {
      return 4;
    }
  }

  public static class Heading extends GDPMarkup {

    private String heading;

    public Heading(String heading) {
      this.heading = heading;
    }

    public void setHeading(String heading) {
      this.heading = heading;
    }

    public String getHeading() {
      return heading;
    }

    /**
     * Three header bytes are written before the heading bytes, and the size comes from
     * getGDPItemBytesLength rather than from pos.
     */
    public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
      byte byteArray[] = this.getHeading().getBytes();
      buf[pos++] = 0;// XS_INSERT_MARKUP
      buf[pos++] = (byte) 0x40; // XS_MARKUP_HEADING
      buf[pos++] = (byte) byteArray.length;
      System.arraycopy(byteArray, 0, buf, pos, byteArray.length);
      return this.getGDPItemBytesLength(false);
    }

    public int getGDPItemBytesLength(boolean zeroValue) {
      return this.getHeading().length() + 1 + 1 + 1; // XS_INSERT_MARKUP +
      // XS_MARKUP_HEADING + heading length
    }
  }

  public static class HorizontalRule extends GDPMarkup {

    public HorizontalRule() {
    }

    /**
     * Only the two tag bytes are written, since a rule carries no data.
     */
    public int getGDPItemBytes(byte buf[], int pos, boolean zeroValue) {
      buf[pos++] = 0; // XS_INSERT_MARKUP
      buf[pos++] = (byte) 0x41; // XS_MARKUP_HORIZONTAL_RULE
      return this.getGDPItemBytesLength(false);
    }

    public int getGDPItemBytesLength(boolean zeroValue) {
      return 1 + 1; // XS_INSERT_MARKUP + XS_MARKUP_HORIZONTAL_RULE
    }
  }

}
