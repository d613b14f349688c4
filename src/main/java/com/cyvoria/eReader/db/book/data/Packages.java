/*
 * Pairs a package id fixed at construction with a name that callers set directly.
 */
package com.cyvoria.eReader.db.book.data;

public class Packages
{

    private String packageId;

    public String packageName;

    public Packages(String packageId)
    {
        this.packageId = packageId;
    }

    public String getPackageId()
    {
        return packageId;
    }

}
