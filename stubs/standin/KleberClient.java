/*
 * Stand-in for the email verification service that jpos.kleber.KleberUtils calls. It answers
 * from the address alone: an address not shaped name@domain.tld is Invalid, a domain under the
 * reserved ".invalid" takes no mail (Invalid), a mailbox under ".test" cannot be checked
 * (Unknown), and any other address is Valid.
 */
package standin;

import java.util.ArrayList;

import jpos.kleber.KleberModels.DtResponse;
import jpos.kleber.KleberModels.DtResponse.EmailResult;
import jpos.kleber.KleberModels.DtResponse.EmailResult.EmailStatusCode;
import jpos.kleber.KleberModels.EmailReply;

public class KleberClient {

    public static EmailReply verifyEmail(String email) {
        EmailResult result = new EmailResult();
        String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)*\\.[A-Za-z]{2,}")) {
            result.StatusCode = EmailStatusCode.Invalid;
            result.StatusDescription = "The email address " + email + " is not well formed.";
        } else if (domain.endsWith(".invalid")) {
            result.StatusCode = EmailStatusCode.Invalid;
            result.StatusDescription = "The domain " + domain + " does not take email.";
        } else if (domain.endsWith(".test")) {
            result.StatusCode = EmailStatusCode.Unknown;
            result.StatusDescription = "The mailbox " + email + " could not be checked.";
        } else {
            result.StatusCode = EmailStatusCode.Valid;
            result.StatusDescription = "The email address is valid.";
        }
        EmailReply reply = new EmailReply();
        reply.DtResponse = new DtResponse<EmailResult>();
        reply.DtResponse.ResultCount = 1;
        reply.DtResponse.Result = new ArrayList<EmailResult>();
        reply.DtResponse.Result.add(result);
        return reply;
    }
}
