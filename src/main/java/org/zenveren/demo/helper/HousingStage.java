/*
 * Defines the named construction stages and the attribute prefix each one uses, plus lookups over
 * their fixed order. getHousingStages lazily builds an ordered list of six stages, from Earthworks
 * to Final Certificate. PROPOSED_DWELLING is not in that list, so the name lookups and nextStage
 * never find it. Name matching ignores case.
 */
package org.zenveren.demo.helper;

import java.util.ArrayList;
import java.util.List;

public class HousingStage {

    /**
     * Built on first use by getHousingStages and kept afterwards; the list order defines stage
     * order.
     */
    private static List<HousingStage> housingStages;

    /**
     * Has no field prefix and is absent from the stage list.
     */
    public static final HousingStage PROPOSED_DWELLING = new HousingStage("Proposed dwelling", null);
    public static final HousingStage EARTH_WORKS = new HousingStage("Earthworks", "ew_");
    public static final HousingStage FOUNDATIONS = new HousingStage("Foundations", "fo_");
    public static final HousingStage WALLPLATE = new HousingStage("Wallplate", "wp_");
    public static final HousingStage ROOF = new HousingStage("Roof", "rf_");
    public static final HousingStage PLUMBING_AND_FITTINGS = new HousingStage("Plumbing & Fittings", "pf_");
    public static final HousingStage FINAL_CERTIFICATE = new HousingStage("Final Certificate", "fi_");

    public static List<HousingStage> getHousingStages() {

        if (housingStages == null) {

            housingStages = new ArrayList<>();

            housingStages.add(EARTH_WORKS);
            housingStages.add(FOUNDATIONS);
            housingStages.add(WALLPLATE);
            housingStages.add(ROOF);
            housingStages.add(PLUMBING_AND_FITTINGS);
            housingStages.add(FINAL_CERTIFICATE);

        }

        return housingStages;

    }

    /**
     * Returns null when nothing matches; a null name also yields null, since equalsIgnoreCase
     * returns false for null.
     */
    public static HousingStage stageWithName(String name) {

        for (HousingStage stage : getHousingStages()) {

            if (stage.getName().equalsIgnoreCase(name)) {
                return stage;
            }

        }

        return null;

    }

    /**
     * Returns the position in the stage list, for example 3 for Roof, or -1 if no stage has that
     * name.
     */
    public static int stageIndex(HousingStage stage) {

        int i = 0;

        for (HousingStage s : getHousingStages()) {

            if (s.getName().equalsIgnoreCase(stage.getName())) {
                return i;
            }

            i++;

        }

        return -1;

    }

    /**
     * Finds the stage's position, then returns the next one. For example, Roof at index 3 gives
     * Plumbing & Fittings at index 4. Final Certificate at 5 gives 6, which is past the end, so
     * null. An unknown name leaves i at 6, which becomes 7, so null as well.
     */
    public static HousingStage nextStage(HousingStage stage) {

        List<HousingStage> list = getHousingStages();

        int i = 0;
        for (HousingStage s : list) {

            if (s.getName().equalsIgnoreCase(stage.getName())) {
                break;
            }

            i++;

        }

        i++;

        return i <= list.size() - 1 ? list.get(i) : null;
    }

    private String name;
    private String fieldPrefix;

    public HousingStage(String name, String fieldPrefix) {
        this.name = name;
        this.fieldPrefix = fieldPrefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }
}
