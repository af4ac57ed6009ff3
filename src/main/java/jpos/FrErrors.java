/*
 * Redirects System.out and System.err into this frame, which appends each printed text to a log
 * file and, depending on the ErrorLogging mode, also shows an error window and stores the text in
 * database tables. The constructor opens its own connection, builds the window, installs the
 * streams and an uncaught-exception handler, then writes a start-up banner. Each array write on
 * the installed stream goes through dumpError. dumpError reads the database clock, renews an
 * hourly quota of database entries, inserts the text through logErrorInDB, adds a timestamp line,
 * shows the window in ScreenAndFile mode, and appends the result to a file. The static sbEmailText
 * buffer is the lock around database logging, and shutdown polls it.
 */
package jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.Thread.UncaughtExceptionHandler;
import java.net.InetAddress;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.UIManager;

import jpos.ErrorHandler.ErrorLogging;
import jpos.ui.TouchTextArea;

public class FrErrors extends javax.swing.JFrame
{
	/**
	 * Most database entries allowed per hour window; dumpError resets nLogsRemaining to this when
	 * a window ends.
	 */
	private final int LOGS_PER_HOUR = 20;
	/**
	 * End of the current hour window in database-clock milliseconds; starting at 0 makes the first
	 * successful clock read open a window.
	 */
	private long nTimePlusHour = 0;
	private int nLogsRemaining = LOGS_PER_HOUR;
	private String fileName;
	private String mx51FileName = "logs/spi.log";
	private ErrorLogging errorLogging;
	private java.sql.Connection con;
	/**
	 * Connection given by the caller; dispose closes con only when it is a different object, so
	 * the caller's connection stays open.
	 */
	private java.sql.Connection originalConnection;
	private String tillnum = "";
	/**
	 * Warehouse index, looked up by logErrorInDB only while it is still 0.
	 */
	private long widx = 0;
	/**
	 * Text waiting for a database insert; it is also the lock that dumpError and logToFileOnly
	 * synchronize on.
	 */
	protected static StringBuffer sbEmailText= new StringBuffer();
	private PosDateFormatter dateFormatter = new PosDateFormatter(null);

	private TextArea aTextArea = new TextArea();
	private ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
	/**
	 * Chain is PrintStream to FilteredStream to the byte array; the overridden array writes hand
	 * text to dumpError instead of passing it on.
	 */
	private FilteredStream filteredStream = new FilteredStream(byteArrayStream);
	private PrintStream aPrintStream = new PrintStream(filteredStream);
	private JPanel jPanel1 = new JPanel();
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	private JPanel panelTop = new JPanel();
	private JPanel panelBottom = new JPanel();
	private GridBagLayout gridBagLayout2 = new GridBagLayout();
	private GridBagLayout gridBagLayout3 = new GridBagLayout();
	private GridBagLayout gridBagLayout4 = new GridBagLayout();
	private TouchTextArea jTextArea1 = new TouchTextArea();

	/**
	 * Polls once a second for up to 20 seconds while buffered text remains; an interrupt only ends
	 * that one sleep.
	 */
	public static void shutdown()
	{
		for(int i = 0; i < 20 && (sbEmailText.length() != 0); i++)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e){}
		}
	}

	public void logToFileOnly(String text)
	{
		this.filteredStream.logToFileOnly(text);
	}

	public FrErrors(java.sql.Connection con, ErrorLogging errorLogging, String fileName, int closeOperation)
	{
		originalConnection = con;
		try
		{
			// Logging queries use their own connection when one can be created; if creation
			// throws, they share the caller's connection.
			this.con = StoreParams.createNewConnection();
		}
		catch(Exception ex)
		{
			this.con = originalConnection;
		}
		this.fileName = fileName;
		this.errorLogging = errorLogging;
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			PosUtils.logError(e);
		}
		try
		{
			tillnum = InetAddress.getLocalHost().getHostName();
		}
		catch(Exception ex){}
		// From here on, text printed to System.out or System.err is handled by dumpError.
		System.setOut(aPrintStream);
		System.setErr(aPrintStream);
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler()
		{
			@Override
			public void  uncaughtException(Thread t, Throwable ex)
			{
				// Uncaught exceptions are printed to System.out, so they follow the same logging
				// path as other output.
				System.out.print(MessageFormat.format("Uncaught exception in thread {0}\r\nException data: {1}", t.getName(), PosUtils.getStackTrace(ex)));
			}
		});
		if(errorLogging == ErrorLogging.ScreenAndFile)
		{
			setDefaultCloseOperation(closeOperation);
			Toolkit tk = Toolkit.getDefaultToolkit();
			List<Image> list = new ArrayList<Image>();
			list.add(tk.getImage("images/ap21_pos_16x16.png"));
			list.add(tk.getImage("images/ap21_pos_32x32.png"));
			setIconImages(list);
		}
		try
		{
			// The banner uses the local clock and goes straight to writeToLogFile, so it never
			// reaches the database or the window.
			dateFormatter.setTimestamp(new java.sql.Timestamp(new Date().getTime()));
			StringBuffer header = new StringBuffer();
			header.append(padRight("_", 80).replace(' ', '_') + "\r\n\r\n");
			header.append(String.format("Application started on %s running on machine %s for store '%s'.\r\n", dateFormatter.toString(),
					InetAddress.getLocalHost().getHostName().toUpperCase(), Settings.getStoreNo()));
			header.append(padRight("_", 80).replace(' ', '_') + "\r\n");
			this.filteredStream.writeToLogFile(header.toString());
		}
		catch(Exception ex){}
	}

	public static String padRight(String s, int n)
	{
		// Left-justifies s in a field of n characters; padRight("_", 80) gives "_" plus 79 spaces,
		// which the callers turn into 80 underscores.
		return String.format("%1$-" + n + "s", s);
	}

	class FilteredStream extends FilterOutputStream
	{
		public FilteredStream(OutputStream aStream)
		{
			super(aStream);
		}

		public void write(byte b[]) throws IOException
		{
			// Bytes are decoded with the platform default charset.
			dumpError(new String(b));
		}

		public void write(byte b[], int off, int len) throws IOException
		{
			dumpError(new String(b, off, len));
		}

		public void logToFileOnly(String text)
		{
			if (text == null) return;
			if (text.length() == 0) return;

			// Takes the buffer lock and swallows any failure, so a caller never sees an exception.
			synchronized(sbEmailText)
			{
				try 
				{
					dumpError(text, ErrorLogging.FileOnly);
				}
				catch (Exception ex){}
			}
		}

		private void dumpError(String aString) throws IOException
		{
			dumpError(aString, errorLogging);
		}

		private void dumpError(String aString, ErrorLogging loggingStyle) throws IOException
		{
			if (aString == null) 
			{
				return;
			}
			else if 
			(aString.trim().length() == 0) 
			{
				return;
			}

			// SPI lines are always treated as file-only, whatever mode is passed in.
			if (isMX51Log(aString)) loggingStyle = ErrorLogging.FileOnly;
			String sFirstLine = null;
			long nTime = 0;
			if(loggingStyle == ErrorLogging.ScreenAndFile)
			{
				if (aString.contains("INFO spi")) return;
				sFirstLine = SP.getRS("unexpected_error");
			}
			try
			{
				// The database clock timestamps the entry; once it passes the window end, a new
				// hour starts, e.g. a read of T sets the end to T + 3,600,000 ms and restores 20
				// entries.
				try (SqlQuery sql = new SqlQuery(con, "SELECT CURRENT_TIMESTAMP FROM DUAL")) {
					if (sql.next()){
						dateFormatter.setTimestamp(sql.getTimestamp(1));
						nTime = dateFormatter.getTimestamp().getTime();
						if(nTimePlusHour < nTime)
						{
							nTimePlusHour = nTime + (60 * 60) * 1000;
							nLogsRemaining = LOGS_PER_HOUR;
						}
					}
					// File-only text (logToFileOnly, MX51 lines) stays out of the database and its quota.
					if(nLogsRemaining > 0 && loggingStyle != ErrorLogging.FileOnly) {
						synchronized(sbEmailText) {
							// The buffer is capped at 3900 characters: with 3800 buffered, 200
							// more become 4000 and are cut back to 3900. Because it is inserted
							// and cleared in the same block, it normally holds just this text. A
							// failed insert is ignored and the text is still cleared.
							if (sbEmailText.length() < 3900) {
								sbEmailText.append(aString); 
								if(sbEmailText.length() > 3900) sbEmailText.setLength(3900);
							}
							if(sbEmailText.length() > 0) {
								try { logErrorInDB(); }	catch(Exception ex) {}
								sbEmailText.setLength(0);
							}
						}
					}
				}
			}
			catch(SQLException ex)
			{
				// When the clock query fails, the local clock is used and no database entry is
				// made.
				dateFormatter.setTimestamp(new java.sql.Timestamp(new Date().getTime()));
			}
			catch(Exception es) {}
			// Falls back to Date.toString when the formatter gives an empty string.
			aString = ((dateFormatter.toString().equals(""))?(new Date().toString()):dateFormatter.toString()) + "\r\n" + aString;
			if(loggingStyle == ErrorLogging.ScreenAndFile)
			{
				// Only the localized heading is shown in the window; the message itself goes to
				// the file. A hidden window is raised and kept on top.
				if(sFirstLine != null ) jTextArea1.setText(sFirstLine);
				if (!isVisible())
				{
					setAlwaysOnTop(true);
					setVisible(true);
					toFront();
				}
			}
			writeToLogFile(aString);
		}

		private boolean isMX51Log(String log)
		{
			// True when the text contains "INFO spi", "WARN spi" or "ERROR spi" anywhere.
			Pattern infoPattern = Pattern.compile("INFO spi");
			Pattern warnPattern = Pattern.compile("WARN spi");
			Pattern errorPattern = Pattern.compile("ERROR spi");

			if (!infoPattern.matcher(log).find() && !warnPattern.matcher(log).find() && !errorPattern.matcher(log).find()) return false;
			return true;
		}

		public void writeToLogFile(String aString) throws IOException
		{
			String logFileName;
			if (isMX51Log(aString)) logFileName = mx51FileName;
			else logFileName = fileName;

			// Opens the file in append mode for each call; an IOException reaches the caller. Text
			// is made to end in CRLF and one more CRLF is added, so entries are separated by a
			// blank line.
			try (FileWriter aWriter = new FileWriter(logFileName, true)) {
				if (!aString.endsWith("\r\n")) aString = aString + "\r\n";
				aWriter.write(aString + "\r\n");
			}
		}
	}

	private void logErrorInDB() throws Exception
	{
		// Runs under the sbEmailText lock held by dumpError. The blob index is the negated next
		// sequence value, e.g. 57 becomes -57.
		try (SqlQuery sqlMain = new SqlQuery(con, "SELECT " + PosUtils.nextValSyntax("XBLOBTEXT") + " FROM DUAL")) {
			if (sqlMain.next()) {
				long blobidx = sqlMain.getLong(1) * -1;
				if (widx == 0) {
					try (SqlQuery sql = new SqlQuery(con, "SELECT W.WIDX FROM STOREPARAMS S, WHSE W WHERE W.STORENO = S.STORENO")) {
						if (sql.next()) {
							widx = sql.getLong(1);
						}
					}
				}

				// With one entry left, a notice is added, so the last entry of the hour says the
				// limit was reached.
				if (nLogsRemaining == 1) {
					sbEmailText.append("\r\nMAXIMUM LOGS PER HOUR REACHED\r\n");
				}

				long erridx = 0;
				try (SqlQuery sql = new SqlQuery(con, "SELECT " + PosUtils.nextValSyntax("XPOS_ERRORS") + " FROM DUAL")) {
					if (sql.next()) {
						erridx = sql.getLong(1);
					}
				}
				try (Statement stmt = con.createStatement()) {
					stmt.executeUpdate("INSERT INTO BLOBTEXT(BLOBIDX, BLOBTEXT) VALUES(" + blobidx + ","
							+ PosUtils.StringToSqlString(sbEmailText.toString()) + ")");
					stmt.executeUpdate("INSERT INTO POS_ERRORS(IDX, WIDX, MACHINE_NAME, ERRDATE, BLOBIDX, VERSION)"
							+ "VALUES(" + erridx + ", " + widx + ", " + PosUtils.StringToSqlString(tillnum) + ", CURRENT_TIMESTAMP, "
							+ blobidx + ", " + PosUtils.StringToSqlString(StoreParams.VERSION) + ")");
					// The YPOS_ERRORS row is written only when a warehouse row was found. The
					// quota drops only after the inserts succeed.
					if (widx != 0)
						stmt.executeUpdate("INSERT INTO YPOS_ERRORS(YIDX, IDX) VALUES("
								 + PosUtils.nextValSyntax("XYPOS_ERRORS") + ", " + erridx + ")");
					nLogsRemaining--;
				}
			}
		}
	}

	private void jbInit() throws Exception
	{
		dateFormatter.setFormat(DateFormat.LONG, DateFormat.LONG, 2);
		setTitle(SP.getRS("Error_Console"));
		jPanel1.setLayout(gridBagLayout1);
		panelBottom.setLayout(gridBagLayout2);
		panelTop.setLayout(gridBagLayout3);
		getContentPane().setLayout(gridBagLayout4);
		panelTop.setMinimumSize(new Dimension(500, 100));
		panelTop.setPreferredSize(new Dimension(500, 100));
		panelBottom.setMinimumSize(new Dimension(500, 200));
		panelBottom.setPreferredSize(new Dimension(500, 200));
		jTextArea1.setEditable(false);
		jTextArea1.setFocusable(false);
		jTextArea1.setBackground(UIManager.getColor("Panel.background"));
		getContentPane().add(jPanel1, new GridBagConstraints(0, 0, 0, 0, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(panelTop, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		panelTop.add(jTextArea1, new GridBagConstraints(0, 0, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(panelBottom, new GridBagConstraints(0, 1, 1, 300, 1.0,
				2.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		panelBottom.add(aTextArea, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// The lower panel holding aTextArea starts hidden, so only the heading area is shown.
		panelBottom.setVisible(false);
		pack();
		PosUtils.centreWindow(this);
		this.setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
	}

	public void dispose()
	{
		aPrintStream.flush();
		aPrintStream.close();
		try
		{
			filteredStream.close();
			byteArrayStream.close();
		}
		catch(IOException ex){}
		// Only a connection opened by the constructor is closed here.
		if(originalConnection != con)
		{
			try
			{
				con.close();
			}
			catch(SQLException ex){}
		}
		setVisible(false);
		super.dispose();
	}
}
