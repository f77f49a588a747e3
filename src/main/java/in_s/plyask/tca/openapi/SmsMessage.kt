package in_s.plyask.tca.openapi

/**
 * The page's SMS shape is the one sms.SmsMessageTCA already holds (address, date, body, type).
 */
typealias SmsMessage = in_s.plyask.tca.sms.SmsMessageTCA
