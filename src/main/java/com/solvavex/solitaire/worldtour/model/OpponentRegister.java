/*
 * Collects first and last names by gender for one country and joins a random first name and last
 * name on request. Names added for a gender other than male or female are dropped. getRandomName,
 * however, treats any non-male value as female. No name is produced until hasData holds.
 */
package com.solvavex.solitaire.worldtour.model;

import java.util.ArrayList;
import java.util.List;

public class OpponentRegister {

    /**
     * Each list must hold strictly more than this many names.
     */
    public static final int MIN_SIZE = 10;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    
    final List<String> maleFirstNameList = new ArrayList<String>(),
            femaleFirstNameList = new ArrayList<String>(),
            maleLastNameList = new ArrayList<String>(),
            femaleLastNameList = new ArrayList<String>();

    int countryId = -1;

    public OpponentRegister(int countryId) {
        this.countryId = countryId;
    }

    public boolean hasData() {
        // Requires a positive country id and more than MIN_SIZE entries in each of the four lists,
        // so at least 11 each.
        return countryId > 0 && maleFirstNameList.size() > MIN_SIZE &&
                femaleFirstNameList.size() > MIN_SIZE &&
                femaleLastNameList.size() > MIN_SIZE &&
                maleLastNameList.size() > MIN_SIZE;
    }

    public void addFirstName(int gender, String name) {
        if (gender == GENDER_MALE)
            maleFirstNameList.add(name);
        else if (gender == GENDER_FEMALE)
            femaleFirstNameList.add(name);
    }

    public void addLastName(int gender, String name) {
        if (gender == GENDER_MALE)
            maleLastNameList.add(name);
        else if (gender == GENDER_FEMALE)
            femaleLastNameList.add(name);
    }

    public String getRandomName(int gender) {
        if (!hasData())
            return "";
        List<String> firstNameList = gender == GENDER_MALE ? maleFirstNameList : femaleFirstNameList;
        List<String> lastNameList = gender == GENDER_MALE ? maleLastNameList : femaleLastNameList;

        return getRandomValue(firstNameList) + " " + getRandomValue(lastNameList);
    }

    private String getRandomValue(List<String> listValues){
        // Math.random is in [0, 1), so the product floors to an index from 0 to size - 1. With 11
        // names, 0.999 gives index 10. The two clamps below only guard that range.
        int index = (int)(Math.random() * listValues.size());
        if (index < 0) index = 0;
        if (index >= listValues.size()) index = listValues.size() - 1;
         return listValues.get(index);
    }
}
