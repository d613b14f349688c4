/*
 * Declares an empty type with no fields or methods, so its instances carry no data.
 */
package com.cyvoria.eReader.db.book.data;

public class ReadReportSync
{
}
