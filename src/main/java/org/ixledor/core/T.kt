/*
 * Defines the message type names as string constants. They are dotted lowercase tags grouped by
 * area, covering the gateway name, push token, unpairing, ping, pong and errors, sync, contact,
 * call and SMS batches, SMS actions, contact edits, self-tests, status, lists, audio, calls,
 * network state, USSD and pair confirmation. Each value is a compile-time const, usable in when
 * branches and annotations. Several names come in pairs that differ only by ending, such as
 * sms.send and sms.result or calls.delete and calls.deleted. Renaming a value changes the text it
 * carries wherever it is used.
 */
package org.ixledor.core

object T { // message types
    const val GATEWAY_NAME = "gateway.name"
    const val PUSH_TOKEN = "push.token"
    const val UNPAIR = "unpair"
    const val PING = "ping"; const val PONG = "pong"; const val ERROR = "error"
    const val SYNC = "sync"; const val SYNC_IDS = "sync.ids"
    const val CONTACTS_BATCH = "contacts.batch"; const val CALLS_BATCH = "calls.batch"; const val SMS_BATCH = "sms.batch"
    const val CALLS_DELETE = "calls.delete"; const val CALLS_DELETED = "calls.deleted"
    const val SMS_READ = "sms.read"; const val SMS_DELETE = "sms.delete"; const val SMS_DELETED = "sms.deleted"
    const val SMS_SEND = "sms.send"; const val SMS_RESULT = "sms.result"; const val SMS_NEW = "sms.new"
    const val CONTACT_ADD = "contact.add"; const val CONTACT_UPDATE = "contact.update"; const val CONTACT_STAR = "contact.star"
    const val CONTACT_RESULT = "contact.result"; const val SELFTEST = "selftest"; const val SELFTEST_RESULT = "selftest.result"
    const val SMS_UNREAD = "sms.unread"; const val STATUS = "status"
    const val LISTS = "lists"; const val LISTS_SET = "lists.set"
    const val AUDIO_START = "audio.start"; const val AUDIO_STOP = "audio.stop"
    const val CALL_DIALED = "call.dialed"; const val CALL_DIAL = "call.dial"
    const val CALL_LIST = "call.list"; const val CALL_ANSWER = "call.answer"; const val CALL_REJECT = "call.reject"
    const val CALL_END = "call.end"; const val CALL_MUTE = "call.mute"; const val CALL_TAKE = "call.take"
    const val CALL_STATE = "call.state"; const val CALL_DTMF = "call.dtmf"; const val CALL_HOLD = "call.hold"
    const val NET_GET = "net.get"; const val NET_SET = "net.set"; const val NET_STATE = "net.state"
    const val USSD_RUN = "ussd.run"; const val USSD_RESULT = "ussd.result"
    const val PAIR_CONFIRM = "pair.confirm"
}
