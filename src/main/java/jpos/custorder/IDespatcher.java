package jpos.custorder;

/**
 * The courier despatch service.
 */
public interface IDespatcher {

    boolean hasCredentials();

    boolean showBookingSummary();

    boolean reprintLabels(DespatchInfo despatchInfo);

    String getPrintError();
}
