package jpos.kleber;

import jpos.StoreParams;
import jpos.SystemSettings;
import standin.KleberClient;

/**
 * Client of the email verification service; one instance for the program.
 */
public class KleberUtils {
    private static KleberUtils instance;

    private StoreParams sParams;

    private KleberUtils(StoreParams sParams) {
        this.sParams = sParams;
    }

    public static synchronized KleberUtils getInstance(StoreParams sParams) {
        if (instance == null) {
            instance = new KleberUtils(sParams);
        }
        return instance;
    }

    /**
     * true when addresses are checked with the service.
     */
    public boolean isEmailValidationEnabled() {
        return SystemSettings.getInstance().getBoolean(SystemSettings.SystemSetting.KLEBER_DATA_VERIFICATION);
    }

    public KleberModels.EmailReply ValidateEmail(String email) throws KleberApiException {
        return KleberClient.verifyEmail(email);
    }
}
