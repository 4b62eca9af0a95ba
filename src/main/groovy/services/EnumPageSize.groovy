/*
 * Paper sizes a device may name in its pageSize setting.
 */
package services

enum EnumPageSize {
    AUTO, A0, A1, A2, A3, A4, A5, A6, CUSTOM
}
