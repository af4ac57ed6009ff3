package jpos.ErrorHandler;

/**
 * Where FrErrors sends what is printed: the console window and the log file, or the file alone.
 */
public enum ErrorLogging
{
	ScreenAndFile, FileOnly
}
