/*
 * ObjectBox entity for one balance history entry: a status, an explanation text, an amount kept as
 * a string, a date and a tariff id. Status is an enum carrying integer codes, and StatusConverter
 * turns it into that Integer code on write and back on read, so the store holds the code rather
 * than the constant's name.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Convert;
import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.converter.PropertyConverter;

import java.util.Date;

@Entity
public class BalanceHistoryItem {

    public enum Status {
        ADD(0),
        SUBTRACT(1),
        ORDER_COMMISSION(2),
        DAILY_COMMISSION(3);

        /**
         * setCode changes the code of the shared enum constant, which also changes what
         * StatusConverter writes and matches for it.
         */
        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        Status(int code) {
            this.code = code;
        }

    }

    public static class StatusConverter implements PropertyConverter<Status, Integer> {

        @Override
        public Status convertToEntityProperty(Integer databaseValue) {
            if(databaseValue == null)
                return null;
            // Linear search by code, e.g. a stored 3 matches DAILY_COMMISSION; a null stored value
            // has already returned null above.
            for(Status status: Status.values())
                if (status.getCode() == databaseValue)
                    return status;

            // unknown codes fall back to ADD
            return Status.ADD;
        }

        @Override
        public Integer convertToDatabaseValue(Status entityProperty) {
            // A null status stays null, so the cursor can leave the property out.
            return entityProperty == null ? null : entityProperty.getCode();
        }
    }


    @Id
    public long id;


    @Convert(converter = StatusConverter.class, dbType = Integer.class)
    public Status status = null;
    public String explainText = "";
    public String summ = "";

    public Date date = null;
    public int tariff_id = 0;

    public BalanceHistoryItem() {

    }

    public BalanceHistoryItem(Status status, String explainText, String summ, Date date, int tariff_id) {
        this.status = status;
        this.explainText = explainText;
        this.summ = summ;
        this.date = date;
        this.tariff_id = tariff_id;
    }
}
