/*
 * Predicate over zoned dates, letting filter overloads tell date tests from timestamp tests.
 */
package com.telritec.energyvision.aggregator;

import java.time.ZonedDateTime;
import java.util.function.Predicate;

interface DatePredicate extends Predicate<ZonedDateTime> {
}
