/*
 * Signals that an upload is over its size limit, as an IOException.
 */
package com.dortezo.transfer

import java.io.IOException

class UploadTooLargeException : IOException("The file exceeds the configured upload size limit.")
