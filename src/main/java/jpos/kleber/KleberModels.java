/*
 * Holds the public-field reply classes of the email verification service: an EmailReply wraps a
 * generic DtResponse whose Result list carries EmailResult entries, each with a status code and a
 * description.
 */
package jpos.kleber;

import java.util.List;

/**
 * Reply models of the email verification service.
 */
public class KleberModels {

    public static class DtResponse<T> {
        public int ResultCount;
        public List<T> Result;
        public String ErrorMessage;

        public static class EmailResult {
            public EmailStatusCode StatusCode;
            public String StatusDescription;

            public enum EmailStatusCode {
                Valid,
                AcceptAll,
                Unknown,
                Invalid
            }
        }
    }

    /**
     * Reply to an email check.
     */
    public static class EmailReply {
        public DtResponse<DtResponse.EmailResult> DtResponse;
    }
}
