package com.fenvevo.reader.core.model;

import com.fenvevo.reader.core.CardReaderHelper;

import java.util.UUID;

/**
 * The reader object
 */
public class Reader {

    /**
     * Supported reader types representation
     */
    public enum Type {
        PIN_PLUS("pin+"), PIN_PLUS_LITE("pin+ lite"), AIR("air"), AIR_LITE("air lite"), THREE_G("3g"), SOLO("solo");

        private String mSumUpName;

        Type(String pSumUpName) {
            mSumUpName = pSumUpName;
        }

        /**
         * Returns the reader name as it is officially on our communications
         *
         * @return the reader official name
         */
        @Deprecated
        public final String getSumUpName() {
            return mSumUpName;
        }
    }

    private Type mReaderType;
    private String mAddress;
    private String mName;
    private UUID mServiceUUID;
    private String mMainSoftwareVersion;
    private boolean mIsPinPlusWuble;
    private boolean mIsPinPlusCSR;

    /**
     * Same as {@link Reader#Reader(Type, String, String, UUID, String, boolean, boolean)} but deriving whether it is
     * a wuble or csr from the service UUID.
     */
    public Reader(Type pReaderType, String pAddress, String pName, UUID pServiceUUID, String pMainSoftwareVersion) {
        // Builds the message and discards it, so nothing is logged or kept.
        new StringBuilder().append("Constructing a Reader: readerType = [").append(pReaderType).append("]").append(", address = [").append(pAddress).append("]").append(", name = [").append(pName).append("]").append(", serviceUUID = [").append(pServiceUUID).toString();

        mReaderType = pReaderType;
        mAddress = pAddress;
        mName = pName;
        mServiceUUID = pServiceUUID;
        mMainSoftwareVersion = pMainSoftwareVersion;

        // Both flags are derived once from the service UUID here and not recomputed if it changes
        // later.
        mIsPinPlusWuble = isPinPlusWuble();
        mIsPinPlusCSR = isPinPlusCSR();
    }

    /**
     * Same as {@link Reader#Reader(Type, String, String, UUID, String)} but giving directly the type to use instead of
     * deriving it from the service UUID. This is used to construct the Reader from
     * migration or from shadow object if no Reader was previously set locally
     */
    @Deprecated
    public Reader(Type pReaderType, String pAddress, String pName, UUID pServiceUUID, String pMainSoftwareVersion, boolean pIsPinPlusWuble, boolean pIsPinPlusCSR) {
        new StringBuilder().append("Constructing a Reader from migration or shadow object if no Reader previously set locally").append(": readerType = [").append(pReaderType).append("]").append(", address = [").append(pAddress).append("]").append(", name = [").append(pName).append("]").append(", serviceUUID = [").append(pServiceUUID).toString();

        mReaderType = pReaderType;
        mAddress = pAddress;
        mName = pName;
        mServiceUUID = pServiceUUID;
        mMainSoftwareVersion = pMainSoftwareVersion;
        // The flags are taken as given and are not checked against the service UUID.
        mIsPinPlusWuble = pIsPinPlusWuble;
        mIsPinPlusCSR = pIsPinPlusCSR;
    }

    public Type getReaderType() {
        return mReaderType;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    public String getMainSoftwareVersion() {
        return mMainSoftwareVersion;
    }

    public boolean getIsPinPlusWuble() {
        return mIsPinPlusWuble;
    }

    public boolean getIsPinPlusCSR() {
        return mIsPinPlusCSR;
    }

    /**
     * Delegates to CardReaderHelper with the stored service UUID, which may be null if null was
     * passed in.
     */
    private boolean isPinPlusWuble() {
        return CardReaderHelper.isPinPlusWuble(getServiceUUID());
    }

    private boolean isPinPlusCSR() {
        return CardReaderHelper.isPinPlusCSR(getServiceUUID());
    }
}
