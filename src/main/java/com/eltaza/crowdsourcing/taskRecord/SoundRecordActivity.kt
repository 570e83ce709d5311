/*
 * Empty class: it declares no members and extends no base type.
 */
package com.eltaza.crowdsourcing.taskRecord

class SoundRecordActivity{
}
