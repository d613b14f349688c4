/*
 * Declares an empty type with no fields or methods, so instances carry no data.
 */
package com.cyvoria.eReader.server.data;

public class ServerMissionActivityAnswerDownloadList {
}
