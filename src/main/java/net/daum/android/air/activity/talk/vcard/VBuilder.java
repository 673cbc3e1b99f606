/*
 * Declares the callbacks a vCard-style parser reports to: start and end of the whole input, of
 * each record and of each property, plus the property's name, group, parameter types and values,
 * and its value list.
 */
package net.daum.android.air.activity.talk.vcard;

import java.util.List;

public interface VBuilder {

	/**
	 * 
	 * @param recordName 레코드 네임으로 파서마다 다르다.
	 */
    public void startRecord(String recordName);
    public void endRecord();

    public void startProperty();
    public void endProperty();

    public void propertyName(String name);

    public void propertyGroup(String group);

    public void propertyParamType(String type);

    public void propertyParamValue(String value);

    public void propertyValues(List<String> values);

    public void start();
    public void end();
}
