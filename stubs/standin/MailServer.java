/*
 * Stand-in for the mail server that emailed receipts go out through. Each message is written as
 * a text file (To and Subject lines, a blank line, the body) to the outbox folder named by the
 * setting outbox.dir (default outbox/).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import jpos.StoreParams;

public class MailServer {

    /** Sends the message; the file it was written to. */
    public static File send(String to, String subject, String body) throws IOException {
        File dir = new File(StoreParams.getSetting("outbox.dir", "outbox/"));
        dir.mkdirs();
        Path file = Files.createTempFile(dir.toPath(), "mail-", ".txt");
        Files.write(file, ("To: " + to + "\nSubject: " + subject + "\n\n" + body).getBytes(StandardCharsets.UTF_8));
        return file.toFile();
    }
}
