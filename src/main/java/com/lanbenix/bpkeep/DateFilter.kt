/*
 * Declares three fixed choices, DAYS_7, DAYS_30 and ALL, with no other data.
 */
package com.lanbenix.bpkeep

enum class DateFilter { DAYS_7, DAYS_30, ALL }
