/*
 * Checks that parseAndConvertData turns number strings into numbers and yyyy-MM-dd HH:mm:ss
 * strings into Dates, keeping invalid dates and plain text as strings.
 */
package services

import org.junit.jupiter.api.Test

class JasperPrintFactoryTest {

    @Test
    void convertsNumberAndDateStringsAndKeepsOthers() {
        List<Map> rows = new JasperPrintFactory().parseAndConvertData([[price: '12.50', count: '3',
                printed: '2024-01-02 10:20:30', badDate: '2024-13-02 10:20:30', label: 'tea']])
        assert rows == [[price: 12.50G, count: 3, printed: Date.parse('yyyy-MM-dd HH:mm:ss', '2024-01-02 10:20:30'),
                badDate: '2024-13-02 10:20:30', label: 'tea']]
    }
}
