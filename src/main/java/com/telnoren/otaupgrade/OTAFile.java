package com.telnoren.otaupgrade;

import com.telnoren.serial.types.CharacterString;
import com.telnoren.serial.types.IEEEAddress;
import com.telnoren.serial.types.UInt16;
import com.telnoren.serial.types.UInt32;
import com.telnoren.serial.types.UInt8;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the fields in the OTA File header. A {@link File} object contains the OTA file contents (a byte[] array) and the other members provide access to the
 * OTA file header metadata.
 */
public class OTAFile {

    private final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Octets in the order they appear at the start of the file, compared byte for byte.
     */
    private static final byte[] OTA_UPGRADE_FILE_IDENTIFIER = { (byte) 0x1E, (byte) 0xF1, (byte) 0xEE, (byte) 0x0B };
    /**
     * Fixed width of the header string field in octets.
     */
    private static final int HEADER_STRING_LENGTH = 32;
    private File mOTAFile;
    private String mFileName;
    private String mFileDirectoryPath;
    private long mFileSize;
    private UInt32 mFileIdentifier;
    private UInt16 mHeaderVersion;
    private UInt16 mHeaderLength;
    private UInt16 mHeaderFieldControl;
    private UInt16 mManufacturerCode;
    private UInt16 mImageType;
    private UInt32 mFileVersion;
    private UInt32 mMajorFileVersion;
    private UInt32 mMinorFileVersion;
    private UInt32 mBuildFileVersion;
    private UInt32 mReleaseCandidateFileVersion;
    private UInt16 mStackVersion;
    private CharacterString mOTAHeaderString;
    private UInt32 mTotalImageSize;
    private UInt8 mSecurityCredentialVersion;
    private IEEEAddress mUpgradeFileDestination;
    private UInt16 mMinHardwareVersion;
    private UInt16 mMaxHardwareVersion;
    private byte[] mOTAFileContents;

    
    /**
     * <p>
     * Creates a new OTAFile from an OTA file specified in the path. Note, this not just a specialized File instance, but from a File instance you can determine many other
     * attributes of this OTA File.
     * </p>
     * 
     * @param filePath the path to the OTA file
     * @throws FileNotFoundException if the OTA file specified in the filePath does not exist
     * @throws InvalidOTAFileException if the OTA File Identifier is NOT set to the prescribed Identifier,
     * or the header cannot be read whole.
     */
    public OTAFile(String filePath) throws FileNotFoundException, InvalidOTAFileException {
        mOTAFile = new File(filePath);
        mFileName = mOTAFile.getName();
        // This holds the path of the directory containing the file.
        mFileDirectoryPath = mOTAFile.getAbsoluteFile().getParent();
        // File.length() returns 0 for a file that does not exist; opening the stream below then
        // throws FileNotFoundException.
        mFileSize = mOTAFile.length();

        DataInputStream dataStream = null;
        try {
            dataStream = new DataInputStream(new FileInputStream(mOTAFile));
            extractOTAFileHeader(dataStream);
            dataStream.close();
            // The header read has already advanced the first stream, so a fresh stream is opened
            // to capture the whole file from offset 0.
            dataStream = new DataInputStream(new FileInputStream(mOTAFile));
            // The contents array is sized by available() on the fresh stream, not by the header's
            // total image size.
            int availableBytesToRead = dataStream.available();
            mOTAFileContents = new byte[availableBytesToRead];
            dataStream.read(mOTAFileContents, 0, availableBytesToRead);
        }
        catch (FileNotFoundException ex) {
            // A missing file is rethrown to the caller. Any other IOException, including
            // EOFException from a truncated header, is logged and reported as an invalid OTA file.
            throw ex;
        }
        catch (IOException ex) {
            LOG.error("IOException in OTA File", ex);
            throw new InvalidOTAFileException("OTA File: " + mFileName + " could not be read");
        }
        finally {
            // If header parsing throws, dataStream still refers to the first stream, so this
            // closes it too.
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            }
            catch (IOException ex) {
                LOG.error("Failed to close Data Input Stream for OTA File", ex);
            }
        }
    }

    
    /**
     * Used only by buildTestFile; every field stays null.
     */
    private OTAFile() {

    }

    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OTAFile otaFile = (OTAFile) o;
        // Two instances are equal when manufacturer code, image type and file version match,
        // regardless of path or contents.
        return mManufacturerCode.equals(otaFile.mManufacturerCode) &&
                mImageType.equals(otaFile.mImageType) &&
                mFileVersion.equals(otaFile.mFileVersion);
    }

    
    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, to keep equal instances in the same hash
        // bucket.
        return Objects.hash(mManufacturerCode, mImageType, mFileVersion);
    }

    
    /**
     * <p>
     * Extracts the OTA File Header from the data input stream containing the OTA File data.
     * </p>
     * @param is a data input stream
     * @throws IOException if problems occur reading the data stream
     * @throws InvalidOTAFileException if the OTA File Identifier in the header is invalid
     */
    private void extractOTAFileHeader(DataInputStream is) throws IOException, InvalidOTAFileException {
        // The stream is required before any field can be read.
        if (is == null) {
            throw new IllegalArgumentException("DataInputStream cannot be NULL");
        }
        // The first four octets must match OTA_UPGRADE_FILE_IDENTIFIER exactly in file order.
        // Otherwise no header field is set and InvalidOTAFileException is thrown.
        byte[] fileIdentifier = new byte[4];
        is.read(fileIdentifier, 0, fileIdentifier.length);
        if (Arrays.equals(fileIdentifier, OTA_UPGRADE_FILE_IDENTIFIER)) {
            // From here each read consumes the next octets of the header in file layout order.
            // Reordering or dropping any read shifts every later field.
            mFileIdentifier = new UInt32();
            mFileIdentifier.setBytes(fileIdentifier);
            mHeaderVersion = new UInt16();
            mHeaderVersion.setBytes(extractBytes(is, 2));
            mHeaderLength = new UInt16();
            mHeaderLength.setBytes(extractBytes(is, 2));
            mHeaderFieldControl = new UInt16();
            mHeaderFieldControl.setBytes(extractBytes(is, 2));
            mManufacturerCode = new UInt16();
            mManufacturerCode.setBytes(extractBytes(is, 2));
            mImageType = new UInt16();
            mImageType.setBytes(extractBytes(is, 2));
            mFileVersion = new UInt32();
            mFileVersion.setBytes(extractBytes(is, 4));

            mMajorFileVersion = new UInt32();
            // The four version parts come from single octets of the file version, index 3 being
            // the major. The mask keeps each part in 0 to 255, since an octet such as 0x80 would
            // otherwise widen to -128. For file version 0x04030201 this gives major 4, minor 3,
            // build 2 and release candidate 1, as the getters' examples show.
            mMajorFileVersion.setValue(mFileVersion.getBytes()[3] & 0xFF);
            mMinorFileVersion = new UInt32();
            mMinorFileVersion.setValue(mFileVersion.getBytes()[2] & 0xFF);
            mBuildFileVersion = new UInt32();
            mBuildFileVersion.setValue(mFileVersion.getBytes()[1] & 0xFF);
            mReleaseCandidateFileVersion = new UInt32();
            mReleaseCandidateFileVersion.setValue(mFileVersion.getBytes()[0] & 0xFF);


            mStackVersion = new UInt16();
            mStackVersion.setBytes(extractBytes(is, 2));
            // All 32 octets are always consumed, even for a shorter string, so the total image
            // size is read from the right offset.
            char[] headerChars = new char[HEADER_STRING_LENGTH];
            for (int i = 0; i < HEADER_STRING_LENGTH; i++) {
                headerChars[i] = (char) is.readByte();
            }
            // The string ends at the first NUL. If there is none, all 32 characters are kept; for
            // example "abc" followed by NULs becomes "abc".
            int firstNull = HEADER_STRING_LENGTH;
            for (int i = 0; i < HEADER_STRING_LENGTH; i++) {
                if (headerChars[i] == '\0') {
                    firstNull = i;
                    break;
                }
            }
            String content = new String(headerChars, 0, firstNull);
            mOTAHeaderString = new CharacterString(content);
            mTotalImageSize = new UInt32();
            mTotalImageSize.setBytes(extractBytes(is, 4));
            // Optional fields follow the total image size only when their bit in the header field
            // control is set: bit 0 adds 1 octet, bit 1 adds 8 octets, and bit 2 adds 2 plus 2
            // octets. They must be read in this order, and absent ones stay null.
            if (isSecurityCredentialPresent()) {
                mSecurityCredentialVersion = new UInt8();
                mSecurityCredentialVersion.setBytes(extractBytes(is, 1));
            }
            if (isDeviceSpecificFilePresent()) {
                // The destination address takes the next 8 octets.
                mUpgradeFileDestination = new IEEEAddress(extractBytes(is, 8));
            }
            if (isHardwareVersionPresent()) {
                mMinHardwareVersion = new UInt16();
                mMinHardwareVersion.setBytes(extractBytes(is, 2));
                mMaxHardwareVersion = new UInt16();
                mMaxHardwareVersion.setBytes(extractBytes(is, 2));
            }
        }
        else {
            throw new InvalidOTAFileException("OTA File: " + mFileName + " has invalid OTA File Identifier in heads");
        }
    }

    
    /**
     * <p>
     * Returns whether the security credential is indeed present. The header field control has a bitmask for determining whether or not the security credential is present.
     * </p>
     * 
     * @return true if the security credential version is present in the OTA File Header, otherwise return false
     */
    private boolean isSecurityCredentialPresent() {
        return isBitSetAtThatLocation(mHeaderFieldControl, 0);
    }

    
    /**
     * <p>
     * Returns whether the device specific file is indeed present. The header field control dictates whether the upgrade destination of the file is a specific device.
     * </p>
     * 
     * @return true if the destination field is present in the OTA File Header, otherwise return false
     */
    private boolean isDeviceSpecificFilePresent() {
        return isBitSetAtThatLocation(mHeaderFieldControl, 1);
    }

    
    /**
     * <p>
     * Returns whether the hardware versions are indeed present. The header field control dictates whether minimum and maximum hardware versions are set. If they are then
     * they are included in the OTA File.
     * </p>
     * 
     * @return true if the minimum and maximum hardware vesions are in the OTA file, otherwise false.
     */
    private boolean isHardwareVersionPresent() {
        return isBitSetAtThatLocation(mHeaderFieldControl, 2);
    }

    
    /**
     * <p>
     * Returns the OTA File contents as a byte[] which the ZigBee NCP can understand.
     * </p>
     * 
     * @return an array of bytes which represents the OTA File.
     */
    public byte[] getOTAFileContents() {
        // A copy is returned so callers cannot alter the stored contents.
        return Arrays.copyOf(mOTAFileContents, mOTAFileContents.length);
    }

    
    /**
     * <p>
     * Returns the directory path of the OTA File.
     * </p>
     * 
     * @return a file directory path to the OTA File.
     */
    public String getFileDirectory() {
        return mFileDirectoryPath;
    }


    /**
     * <p>
     * Returns the filename of the OTA File.
     * </p>
     * 
     * @return a string containing the filename of the OTA File.
     */
    public String getFilename() {
        return mFileName;
    }


    /**
     * <p>
     * Returns the file size in octets.
     * </p>
     * 
     * @return a long representing the size of the OTA File in octets.
     */
    public long getFileSize() {
        return mFileSize;
    }

    
    /**
     * <p>
     * Gets the file identifier which is used to identify the OTA file. This is a fixed value of 0x0BEEF11E. It is stored in the low octet first.
     * </p>
     * 
     * @return the file identifier which should be 0x1EF1EE0B
     */
    public UInt32 getFileIdentifier() {
        return mFileIdentifier;
    }


    /**
     * <p>
     * Returns the version number of the file header.
     * </p>
     * 
     * @return the file header version number
     */
    public UInt16 getHeaderVersion() {
        return mHeaderVersion;
    }

    
    /**
     * <p>
     * Returns the length of the header (including any Optional Elements) in octets stored low octet first.
     * </p>
     * 
     * @return the header length in octets.
     */
    public UInt16 getHeaderLength() {
        return mHeaderLength;
    }

    
    /**
     * <p>
     * Returns the bitmask which determines presence of the optional header fields.
     * </p>
     * 
     * @return the header field control bitmask (a UInt16)
     */
    public UInt16 getHeaderFieldControl() {
        return mHeaderFieldControl;
    }

    
    /**
     * <p>
     * Returns the manufacturer code for which the file is applicable to. Valid values are 0x0000 to 0xFFFF stored low octet first. The value 0xFFFF indicates the file is
     * applicable for all manufacturers.
     * </p>
     * 
     * @return the manufacturer code as a UInt16 object.
     */
    public UInt16 getManufacturerCode() {
        return mManufacturerCode;
    }

    
    /**
     * <p>
     * Returns the device type for which the file is applicable to. Valid values are in the range from 0x0000 to 0xFFFE stored low octet first. The value 0xFFFF indicates the
     * image type is in the manufacturer code.
     * </p>
     * 
     * @return the image type of the file
     */
    public UInt16 getImageType() {
        return mImageType;
    }

    
    /**
     * <p>
     * Returns the file version of the file. It is set by the manufacturer and used to distinguish different files from each other. The file is stored low octet first.
     * </p>
     * 
     * @return the file version as a 32-bit integer
     */
    public UInt32 getFileVersion() {
        return mFileVersion;
    }

    
    /**
     * <p>
     * Returns the major version of the file. <br/></br>
     * <i>Example: for a file version 0x04030201 this is 0x04</i>
     * </p>
     * @return the major version of the file
     */
    public UInt32 getMajorFileVersion() { return mMajorFileVersion; }

    
    /**
     * <p>
     * Returns the minor version of the file. <br/></br>
     * <i>Example: for a file version of 0x04030201 this is 0x03</i>
     * </p>
     * @return the minor version of the file
     */
    public UInt32 getMinorFileVersion() { return mMinorFileVersion; }


    /**
     * <p>
     * Returns the build version of the file. <br/></br>
     * <i>Example: for a file version of 0x04030201 this is 0x02</i>
     * </p>
     * @return the build version of the file
     */
    public UInt32 getBuildFileVersion() { return mBuildFileVersion; }


    /**
     * <p>
     * Returns the release candidate version of the file <br/></br>
     * <i>Example: for a file version of 0x04030201 this is 0x01</i>
     * </p>
     * @return the release candidate version of the file
     */
    public UInt32 getReleaseCandidateFileVersion() { return mReleaseCandidateFileVersion; }


    /**
     * Returns the file version as a Hex String
     * @return the file version as a Hex String
     */
    public String getFileVersionInHexString() {
        StringBuilder fileVersionString = new StringBuilder();
        // Produces the four version parts joined by dots, as major.minor.build.releaseCandidate,
        // each formatted by UInt32.toString().
        return fileVersionString.append(mMajorFileVersion.toString()).append(".")
                .append(mMinorFileVersion.toString()).append(".")
                .append(mBuildFileVersion.toString()).append(".")
                .append(mReleaseCandidateFileVersion.toString()).toString();
    }
    
    /**
     * <p>
     * Returns the Zigbee Stack version for which the file is applicable.
     * </p>
     * 
     * @return the Zigbee stack version which the file is meant to be used for.
     */
    public UInt16 getStackVersion() {
        return mStackVersion;
    }

    
    /**
     * <p>
     * Returns the OTA Header String which contains a descriptive string set by the manufacturer.
     * </p>
     * 
     * @return the string which contains descriptive information about the file.
     */
    public CharacterString getOTAHeaderString() {
        return mOTAHeaderString;
    }


    /**
     * <p>
     * Returns the size of the file including the header. It is the total size in octets, stored low octet first, of the complete OTA file including header.
     * </p>
     * 
     * @return the total size of the file
     */
    public UInt32 getTotalImageSize() {
        return mTotalImageSize;
    }


    /**
     * <p>
     * Returns the security credential version. It is set by the manufacturer to represent if there is a change in file signing or encryption technique.
     * </p>
     * 
     * @return the security credential version as an 8-bit integer.
     */
    public UInt8 getSecurityCredentialVersion() {
        return mSecurityCredentialVersion;
    }


    /**
     * <p>
     * Returns the IEEE Address of the device for which the file is meant.
     * </p>
     * 
     * @return the IEEE address of the device this file is meant to be used on <i>May be NULL</i>
     */
    public IEEEAddress getUpgradeFileDestination() {
        return mUpgradeFileDestination;
    }


    /**
     * <p>
     * Returns the minimum hardware version (not expected to be used usually).
     * </p>
     * 
     * @return the minimum hardware version as a UInt16 object <i>May be NULL</i>
     */
    public UInt16 getMinHardwareVersion() {
        return mMinHardwareVersion;
    }


    /**
     * <p>
     * Returns the maximum hardware version (not expected to be used usually).
     * </p>
     * 
     * @return the maximum hardware version as a UInt16 object <i>May be NULL</i>
     */
    public UInt16 getMaxHardwareVersion() {
        return mMaxHardwareVersion;
    }


    /**
     * <p>
     * Returns a byte[] array read from the OTA file starting at fileOffset.
     * </p>
     * 
     * @param fileOffset the number of octets that defines the offset (0-based) in the file from which the bytes are to be extracted
     * @param length the number of octets to read, which is also the size of the returned byte array
     * @return a byte array with the octets read from the OTA file.
     */
    public byte[] getBytes(int fileOffset, int length) {
        byte[] bytes = new byte[length];
        // Each call opens its own stream, so reads do not depend on any earlier read position.
        try (DataInputStream is = new DataInputStream(new FileInputStream(mOTAFile))){
            is.skipBytes(fileOffset);
            is.read(bytes, 0, length);
        }
        catch (IOException ex) {
            // On a read error the error is only logged, and the array is returned with any unread
            // positions left as zero.
            LOG.error("Error while reading OTA File", ex);
        }
        return bytes;
    }

    
    /**
     * <p>
     * Returns whether the bit located in the bitMask at the specified location is set. It specifically checks to see if the bit is "1" indicating the field is present or if
     * the bit itself equals "0" indicating the field is not present.
     * </p>
     * 
     * @param bitMask the bitmask which is the source of the offset bit
     * @param location the location of the bit within the bitmask
     * @return true if the bit is set to "1" - indicating the field is present. Return false if the bit is set to 0, indicating the field is not present.
     */
    private boolean isBitSetAtThatLocation(UInt16 bitMask, int location) {
        if (bitMask == null) {
            throw new IllegalArgumentException("Bit Mask Cannot Be Null");
        }

        // Comparing against the mask tests exactly one bit. For location 2 the mask is 0x0004, so
        // a control value of 0x0005 gives true and 0x0003 gives false.
        return (bitMask.getValue() & (1 << location)) == (1 << location);
    }

    
    /**
     * <p>
     * Helper method that reads len octets from the DataInputStream passed in and returns that information in a byte[].
     * </p>
     * 
     * @param is the DataInputStream from which to read len octets
     * @param len the number of octets to read
     * @return a byte array of size len
     * @throws IOException if any error occurs while reading the octets from the DataInputStream
     */
    private byte[] extractBytes(DataInputStream is, int len) throws IOException {
        // A zero or negative length is rejected before allocation. readByte throws EOFException if
        // the stream ends before len octets are read.
        if (len <= 0) {
            throw new IllegalArgumentException("Octet Length: " + len + " must be greater than 0");
        }
        byte[] val = new byte[len];
        for (int i = 0; i < len; i++) {
            val[i] = is.readByte();
        }
        return val;
    }

    
    /**
     * <p>
     * Builds an empty OTA File for use in tests.
     * </p><p><b>IMPORTANT NOTE:</b> This method should <b>NOT</b>
     * be used by dev teams in production code.</p>
     * @return an OTAFile with no fields set
     */
    public static OTAFile buildTestFile() {
        return new OTAFile();
    }

}
