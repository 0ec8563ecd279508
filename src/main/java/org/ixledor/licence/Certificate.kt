package org.ixledor.licence

/** How many days ahead of a licence's `plus` the Plus notice becomes due. */
const val PLUS_NOTICE_DAYS = 3L

/**
 * True when the in-app Plus notice is due: [plus] has not yet passed (`> nowSec`)
 * and is within [PLUS_NOTICE_DAYS] of [nowSec] (`<= nowSec + 3 days`), and the
 * notice has not already been raised for this same `plus` ([noticed] != [plus]).
 * Pure and clock-free; remembering which `plus` was noticed is the caller's job.
 * A `plus` that has already passed never fires, since `plus > nowSec` fails.
 */
fun plusNoticeDue(plus: Long, nowSec: Long, noticed: Long): Boolean =
    plus > nowSec && plus - nowSec <= PLUS_NOTICE_DAYS * 86400L && noticed != plus
