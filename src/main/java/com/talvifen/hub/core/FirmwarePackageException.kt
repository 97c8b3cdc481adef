package com.talvifen.hub.core

/** 固件包校验失败。 */
class FirmwarePackageException(msg: String) : Exception(msg)
