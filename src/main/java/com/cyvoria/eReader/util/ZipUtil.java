/*
 * Wraps zip4j to extract archives with or without a password, to derive an archive password from a
 * string and to pack a folder into a password-protected archive. unzipFile turns any extraction
 * failure into a generic IOException. zip prints its failures and returns normally.
 */
package com.cyvoria.eReader.util;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipUtil {
    public static final int ZIP_OUTPUTSTREAM_BUFFER_SIZE = 0x4000;
    public static final boolean VERBOSE = true;
    public static final String DEBUGTITLE = "hamibook2";

    /**
     * The password is applied only when the archive reports encryption, so it may be null for
     * archives without encryption, but for an encrypted one a null password throws at toCharArray.
     */
    public static final void unzip(String filename, String toPath , String password) throws ZipException {

        ZipFile zipFile = new ZipFile(filename);

        File file = new File(toPath);

        if (file.isDirectory() && !file.exists()) {

            file.mkdir();

        }

        if(zipFile.isEncrypted()){
            zipFile.setPassword(password.toCharArray());
        }

        zipFile.extractAll(toPath);

    }

    /**
     * No password is set, so this overload suits only archives without encryption.
     */
    public static final void unzip(String filename, String toPath) throws ZipException {

        ZipFile zipFile = new ZipFile(filename);

        zipFile.extractAll(toPath);

    }

    public static void unzipFile(String oldZipPath, String newPath) throws IOException {

        try {
            //解壓縮
            unzip(oldZipPath, newPath);

        } catch (Exception e) {

            e.printStackTrace();
            // The original exception is printed but not attached as the cause.
            throw new IOException("unzip Failed");

        }

    }

    // 壓縮的密碼
    public static String getZipPass(String string) {
        //設定一個空的字串
        String zipPassword = null;

        //判斷如果字串不等於空值並且不為空字串
        if (string != null && !string.equals("") && string.length() >= 1) {
            // Removes from the input every character of the hex form of the last character's first
            // byte, then returns the MD5 of what remains. For example, "ab1" ends in "1", whose
            // byte 0x31 gives "31", and removing "3" then "1" leaves "ab".
            try {
                //拆解字串
                String tempStr = string.substring(string.length() - 1);

                //將拆解好的字串值帶入
                byte[] bytes = tempStr.getBytes();

                //轉換
                String hexString = Integer.toHexString(bytes[0]);

                //設定一個空的字串
                String replacingString =  null;

                //判斷如果字串不等於空值並且不為空字串
                if (hexString != null && hexString.length() > 0) {
                    //從原字串移除十六進位字串中的每個字元
                    for (int i = 0; i < hexString.length(); i++) {
                        replacingString = hexString.substring(i, i + 1);
                        // The bytes come from the default charset, so a multibyte last character
                        // gives a negative byte and an eight-digit hex string such as "ffffffe4".
                        string = string.replaceAll(replacingString, "");
                    }
                }

                MessageDigest md = MessageDigest.getInstance("MD5");//添加加密方式
                md.update(string.getBytes());
                byte[] digest = md.digest();
                // Signum 1 keeps the digest unsigned, and toString(16) drops leading zeros, so the
                // format pads it back to 32 digits, e.g. a 30-digit result gets two leading '0's.
                BigInteger bi = new BigInteger(1, digest);
                String hex = bi.toString(16);

                //把使用16進制轉成string
                zipPassword = String.format("%32s", hex).replace(' ', '0');
            } catch (Exception e) {
                // Null is returned for null or empty input and after any exception.
                e.printStackTrace();
            }
        }
        return zipPassword;
    }

    public static void zip(String sourceFolder,String zipPath,String password){

        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        // Encryption is switched on only for a non-empty password and uses ZIP_STANDARD.
        if((password != null) && (!"".equals(password))){
            // 设置密码
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        try{
            ZipFile zipFile = new ZipFile(zipPath);
            if (password != null) {
                zipFile.setPassword(password.toCharArray());
            }
            zipFile.addFolder(new File(sourceFolder),parameters);
        }catch (Exception e){
            // Errors while creating or writing the archive are only printed, so callers get no
            // sign of failure.
            e.printStackTrace();
        }
    }

}
