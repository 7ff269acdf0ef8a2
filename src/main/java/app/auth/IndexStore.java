/*
 * Holds derivatives market figures as public mutable fields that other classes set and read
 * directly. There are no methods, locks or checks, so writers and readers must agree on what each
 * field holds.
 */
package app.auth;

/**
 * The TFEX markets' states and sessions (TXI, TXM, TXR, TXS, TXE, TXC).
 */
public class IndexStore {
    /**
     * The state strings start empty rather than null, so they can be compared before any state has
     * been stored.
     */
    public String txiState = "";
    public String txmState = "";
    public String txrState = "";
    public String txsState = "";
    public String txeState = "";
    public String txcState = "";
    /**
     * Sessions stay 0 until something sets them.
     */
    public int txiSession;
    public int txmSession;
    public int txrSession;
    public int txsSession;
    public int txeSession;
    public int txcSession;

    // The market times of the last MI message.
    public long timeA;
    public long timeB;
    public long timeC;
    public long timeD;
    public long timeE;
    public long timeF;
    public long timeG;
    // TFEX totals the tablet tab bar shows.
    public long tfexVolume;
    public long tfexOpenInterest;
    public long dealCount;
    public long futuresVolume;
    public long futuresOpenInterest;
    public long optionVolume;
    public long optionOpenInterest;

    // Price mode of each TFEX product type 1 to 6 ("3C" ...), which price the portfolio values
    // a series at.
    public String firstPriceMode = "";
    public String secondPriceMode = "";
    public String thirdPriceMode = "";
    public String fourthPriceMode = "";
    public String fifthPriceMode = "";
    public String sixthPriceMode = "";
    // Trade type code of the TFEX session ("3C" ...) and the code used in its place otherwise.
    public String tradeTypeCode = "";
    public String alternateCode = "";
    // TFEX trade mode number the order page tests.
    public int tradeMode;

    /**
     * Index code, alternate code, type and page; the strings start empty and the numbers start at
     * zero.
     */
    public String indexCode = "";
    public String indexCodeAlt = "";
    public int indexType;
    public int page;
}
