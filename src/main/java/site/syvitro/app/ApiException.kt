package site.syvitro.app

/** A failed server call; the message is what the screens show. */
class ApiException(message: String) : Exception(message)
