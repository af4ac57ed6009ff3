package jpos.custorder;

/**
 * The courier despatch service.
 */
public interface IDespatcher {

    boolean hasCredentials();

    /**
     * Books a consignment of the cartons for the order of the despatch info and prints its labels;
     * on success the consignment is recorded in the despatch info, else getPrintError tells why.
     */
    boolean book(DespatchInfo despatchInfo, int cartons, double weight);

    boolean showBookingSummary();

    boolean reprintLabels(DespatchInfo despatchInfo);

    String getPrintError();
}
