/*
 * Holds the attribute key strings for housing records, so code reads and writes fields through
 * these constants, plus the HousingRole enum. There is no behaviour here; changing a value changes
 * which attribute every user of that constant reads.
 */
package org.zenveren.demo.helper;

/**
 * Helper class. Has constants for a whole bunch of housing attribute fields
 */

public class Housing {

    /**
     * Keys prefixed d_ cover the department inspection steps, each with a flag, user and date and,
     * for declines, a reason.
     */
    public static final String SUF_DEPARTMENT_INSPECTION_REQUESTED = "d_reqst";

    public static final String SUF_DEPARTMENT_INSPECTION_REQUESTED_DATE = "d_rqdte";

    public static final String SUF_DEPARTMENT_INSPECTION_REQUIRED = "d_reqre";

    public static final String SUF_DEPARTMENT_DECLINED_USER = "d_dlusr";

    public static final String SUF_DEPARTMENT_DECLINED_DATE = "d_dcdte";

    public static final String SUF_DEPARTMENT_DECLINED_REASON = "d_reson";

    public static final String SUF_DEPARTMENT_DECLINED = "d_dclne";

    public static final String SUF_DEPARTMENT_APPROVED_USER = "d_apusr";

    public static final String SUF_DEPARTMENT_APPROVED_DATE = "d_apdte";

    public static final String SUF_DEPARTMENT_APPROVED = "d_aprvd";

    public static final String SUF_DEPARTMENT_INSPECTION_SCHEDULED_DATE = "d_shdte";

    /**
     * The two pay_ keys hold a payment reference and its date.
     */
    public static final String SUF_PAYMENT_REF = "pay_ref";

    public static final String SUF_PAYMENT_DATE = "pay_dte";

    /**
     * Keys prefixed e_ mirror the department set for the engineering steps and add a requesting
     * user, which the department set lacks.
     */
    public static final String SUF_ENGINEERING_APPROVED = "e_aprvd";

    public static final String SUF_ENGINEERING_APPROVED_USER = "e_apusr";

    public static final String SUF_ENGINEERING_APPROVED_DATE = "e_apdte";

    public static final String SUF_ENGINEERING_DECLINED_USER = "e_dlusr";

    public static final String SUF_ENGINEERING_DECLINED_DATE = "e_dcdte";

    public static final String SUF_ENGINEERING_DECLINED_REASON = "e_reson";

    public static final String SUF_ENGINEERING_DECLINED = "e_dclne";

    public static final String SUF_ENGINEERING_REQUESTED_USER = "e_rqusr";

    public static final String SUF_ENGINEERING_REQUESTED_DATE = "e_rqdte";

    public static final String SUF_ENGINEERING_REQUESTED = "e_reqst";

    public static final String SUF_ENGINEERING_REQUIRED = "e_reqre";

    /**
     * These keys carry no prefix and describe the project, stage, unit, stand, portion, address,
     * contractor and status.
     */
    public static final String COMPLETED_DATE = "compl_dte";

    public static final String START_DATE = "start_dte";

    public static final String CONTRACTOR = "contractor";

    public static final String SUF_STATUS = "status";

    public static final String PROJ_NAME = "proj_name";

    public static final String STAGE = "stage";

    public static final String UNIT_NO = "unitno";

    public static final String STAND_NO = "standno";

    public static final String PORTION_NO = "portionno";

    public static final String ADDRESS = "address";

    public static final String SUF_ENGINEERING_SCHEDULED_DATE = "e_shdte";

    /**
     * Latitude and longitude keys are paired per step: e_lat with e_long and d_lat with d_long.
     */
    public static final String SUF_ENGINEERING_LATITUDE = "e_lat";

    public static final String SUF_ENGINEERING_LONGITUDE = "e_long";

    public static final String SUF_DEPARTMENT_INSPECTION_LATITUDE = "d_lat";

    public static final String SUF_DEPARTMENT_INSPECTION_LONGITUDE = "d_long";

    /**
     * Audit keys for the last change, spelled out in full rather than abbreviated.
     */
    public static final String LAST_MODIFIED_DATE = "last_modified_date";

    public static final String LAST_MODIFIED_BY = "last_modified_by";

    /**
     * Three roles, declared in this order, so ordinal() gives CONTRACTOR 0, ENGINEER 1 and
     * INSPECTOR 2.
     */
    public enum HousingRole {
        CONTRACTOR, ENGINEER, INSPECTOR
    }

}
