/*
 * Loads system parameters from the SYSPARAM table into one shared instance and answers lookups by
 * SystemSetting constant. Each constant carries the paridx its row is stored under, and rows whose
 * paridx matches no constant are dropped while loading. Each kept row keeps its parlnkidx as a
 * number and its parstr as text, which callers read through getNumber, getBoolean or getText.
 * reload builds a fresh instance so the values are read again.
 */
package jpos;

import java.sql.Connection;
import java.util.ArrayList;

public class SystemSettings
{
    public enum SystemSetting
    {
        DEFAULT_COMPANY(27),
        AUTO_FREIGHT_CALCULATION(245),
        DEFAULT_SKUS(477),
        CONSOLIDATE_STOCK_TAKE_LINES(502),
        AUTO_INTER_COMPANY_TRANS(531),
        LB_SO_POSTING_METHOD(537),
        EDIT_LOALTY_AT_STORE(562),
        SALES_PERSON_WORKGROUP(563),
        TRAINING_USERS(566),
        MADE_TO_MEASURE(592),
        PROMPT_FOR_CUST_ENTRY_SCREEN(593),
        MAIL_ORDER_SETUP(598),
        REFERENCES_TO_PROMPT_FOR(613),
        ENFORCE_FORMATTING_IN_PERSON_MAINT(621),
        CREDIT_NOTE_AND_GIFT_VOUCHER_SETUP(627),
        MAX_SALES_REPS_IN_LIST(647),
        PROMPT_FOR_ACCOUNT_PAYMENT(652),
        USE_EXTENDED_TAX(653),
        RETAIL_PLANNING_PERIODS(660),
        BUDGETS(662),
        STOCK_ENQUIRY_SETUP(675),
        DISPLAY_POS_PERSON_SPENDING(685),
        TRANS_OUT_CONNOTE_MANDATORY(693),
        DEFAULT_VOUCHER_VALUE_TO_REFUND_AMOUNT(695),
        FORCE_CUSTOMER_ENTRY_FOR_RETURNS(696),
        PROMPT_FOR_DIGITAL_RECEIPT(699),
        DEFAULT_STOCK_ADJ_REFERENCES(701),
        LABEL_PRINTING(702),
        EMAIL_VALIDATION_FORMULA(703),
        PROMPT_FOR_PRICE_OVERRIDE_REASON(705),
        PRINT_DOCKET_ON_OPEN_TILL(706),
        PROMPT_FOR_BANK_BAG_NUMBER(707),
        ENFORCE_START_OF_DAY_TILL_BALANCE(708),
        ENFORCE_PHONE_NUM_VALIDATION(710),
        EXTENDED_LOYALTY_PROGRAM(711),
        POS_PERSON_REFERENCES(712),
        SHIP_FROM_STORE(714),
        EXTENDED_SIGNATURE_PANEL_ON_RETURN_DOCKETS(716),
        MANDATORY_PERSON_EMAIL(728),
        SHOW_SOH_IN_CUST_ORDERS(729),
        SHOW_PERSON_MAINT_ON_LOYALTY_SCAN(733),
        OMNEO_LOYALTY_SETUP(734),
        AUTO_PROMPT_FOR_LOYALTY_AMOUNT(735),
        SHOW_SALES_REP_ON_DOCKET(737),
        SAVE_SPACE_ON_DOCKET(738),
        PREVENT_TRANSFER_OF_INELIGIBLE_PRODUCTS(740),
        CREATE_FLOOR_TO_DOOR_ORDERS(747),
        AUTO_ROUNDING_FOR_ORDER_PAYMENT_VARIANCE(749),
        OUTSTANDING_ORDER_DIALOG(753),
        RETAIL_REWARDS(760),
        RECEIVING_PO_BY_ASN(762),
        PROMPT_FOR_BAGS(763),
        STOCK_RECEIPT_BY_CARTON(765),
        STOCK_RECEIPT_FORCE_SCAN(766),
        AUTO_PRINT_DISPLAY_LABELS_ON_RECEIPT(768),
        TRANSFER_OUT_FORCE_SCAN(769),
        PICKLIST_REFERENCE(773),
        PERSON_SEARCH(774),
        KLEBER_DATA_VERIFICATION(779),
        TRANSFER_OUT_UNDER_TRANSFER_WARNING(782),
        AP21_INSIGHT(786),
        UPDATE_TRANSFER_CONNOTE(790),
        ORDER_REASSIGNMENT_REASON_REQUIRED(800),
        PROMPT_MANAGER_OVERRIDE_FOR_REWARDS_PROGRAM(801),
        REDEEM_COUPONS_AT_POS(805),
        CAPILLARY_LOYALTY_SETUP(806),
        SHOW_SOH_IN_STOCK_RECEIPTS(808),
        RECEIPT_PER_CARTON(809),
        EMAIL_MANDATORY_WHEN_MARKETING_TICKED(810),
        MX51_API_KEY(826);

        /**
         * The key matched against the first SYSPARAM column while loading.
         */
        private long paridx;

        SystemSetting(long paridx)
        {
            this.paridx = paridx;
        }

        public long getParidx()
        {
            return paridx;
        }

        /**
         * Scans every constant in turn and returns null when none has the given paridx, which
         * makes the loader skip that row.
         */
        public static SystemSetting getSystemSetting(long paridx) throws Exception
        {
            for(SystemSetting s : SystemSetting.values())
            {
                if(s.getParidx() == paridx)
                    return s;
            }

            return null;
        }
    }

    /**
     * Filled once by the constructor; lookups scan it in load order.
     */
    private ArrayList<SystemParameter> systemParameters = new ArrayList<SystemParameter>();
    private static SystemSettings instance;

    private SystemSettings()
    {
        loadSystemSettings();
    }

    /**
     * Creates the instance on the first call only; load errors are logged inside
     * loadSystemSettings, so an instance is still made, possibly with no parameters.
     */
    public static SystemSettings getInstance()
    {
        if(instance == null)
        {
            try
            {
                instance = new SystemSettings();
            }
            catch(Exception e)
            {

            }
        }

        return instance;
    }

    /**
     * Replaces the shared instance; code holding the previous instance keeps its old values.
     */
    public static void reload()
    {
        try
        {
            instance = new SystemSettings();
        }
        catch(Exception e)
        {
            
        }
    }

    /**
     * Reads every SYSPARAM row, using column 1 as the setting key, column 2 as the number and
     * column 3 as the text.
     */
    private void loadSystemSettings()
    {

        try {
            try (Connection con = StoreParams.createNewConnection()) {
                try (SqlQuery sql = new SqlQuery(con, "SELECT paridx, parlnkidx, parstr FROM SYSPARAM")) {
                    while (sql.next()) {
                        SystemSetting systemSetting = SystemSetting.getSystemSetting(sql.getLong(1));
                        if (systemSetting != null)
                            systemParameters.add(new SystemParameter(systemSetting, sql.getLong(2), sql.getString(3)));
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Logged and not rethrown; parameters added before the failure are kept.
            PosUtils.logError(e);
        }
    }

    /**
     * Pairs a matched setting with the numeric and text values from one row.
     */
    private class SystemParameter
    {
        private SystemSetting systemSetting;
        private long parlnkidx;
        private String parstr;

        public SystemParameter(SystemSetting systemSetting, long parlnkidx, String parstr)
        {
            this.systemSetting = systemSetting;
            this.parlnkidx = parlnkidx;
            this.parstr = parstr;
        }
    }


    public boolean getBoolean(SystemSetting setting)
    {
        // True only for exactly 1; for example, a stored 2 or a missing parameter (read as 0)
        // gives false.
        return getNumber(setting) == 1;
    }

    public long getNumber(SystemSetting setting)
    {
        // When several rows map to the same setting, the first one loaded wins.
        for(SystemParameter s : systemParameters)
            if(s.systemSetting == setting)
                return s.parlnkidx;

        // A setting with no row reads as 0.
        return 0;
    }

    /**
     * Returns "" both for a missing setting and for a stored null parstr, so callers cannot tell
     * the two apart.
     */
    public String getText(SystemSetting setting)
    {
        for(SystemParameter s : systemParameters)
            if(s.systemSetting == setting)
                return s.parstr == null ? "" : s.parstr;

        return "";
    }

}
