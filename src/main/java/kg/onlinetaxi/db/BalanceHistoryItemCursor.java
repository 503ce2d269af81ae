/*
 * Writes BalanceHistoryItem objects into ObjectBox with a single native collect call per put.
 * Property ids are read once from BalanceHistoryItem_; a null text, date or status is signalled by
 * passing property id 0 for its slot, so nothing is written for it. Status passes through
 * StatusConverter to its integer code. Factory is what BalanceHistoryItem_ hands to ObjectBox to
 * build this cursor for a transaction.
 */
package kg.onlinetaxi.db;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor for {@link BalanceHistoryItem}.
 */
public final class BalanceHistoryItemCursor extends Cursor<BalanceHistoryItem> {
  private static final BalanceHistoryItem_.BalanceHistoryItemIdGetter ID_GETTER = BalanceHistoryItem_.__ID_GETTER;
  private static final int __ID_status = BalanceHistoryItem_.status.id;
  private static final int __ID_explainText = BalanceHistoryItem_.explainText.id;
  private static final int __ID_summ = BalanceHistoryItem_.summ.id;
  private static final int __ID_date = BalanceHistoryItem_.date.id;
  private static final int __ID_tariff_id = BalanceHistoryItem_.tariff_id.id;

  private final BalanceHistoryItem.StatusConverter statusConverter = new BalanceHistoryItem.StatusConverter();

  public BalanceHistoryItemCursor(Transaction tx, long cursor, BoxStore boxStore) {
    super(tx, cursor, BalanceHistoryItem_.__INSTANCE, boxStore);
  }

  @Override
  public final long getId(BalanceHistoryItem entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public final long put(BalanceHistoryItem entity) {
    String explainText = entity.explainText;
    // A null field gets property id 0, which marks its slot as unused in the collect call below.
    int __id2 = explainText != null ? __ID_explainText : 0;
    String summ = entity.summ;
    int __id3 = summ != null ? __ID_summ : 0;
    Date date = entity.date;
    int __id4 = date != null ? __ID_date : 0;
    BalanceHistoryItem.Status status = entity.status;
    int __id5 = status != null ? __ID_status : 0;

    // Both flags make this one call write the whole object. Slots are filled in a fixed order:
    // text values first, then date as epoch millis, the status code and tariff_id in the numeric
    // slots; the remaining slots get id 0.
    long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_FIRST | PUT_FLAG_COMPLETE,
        __id2, explainText, __id3, summ, 0, null, 0, null,
        __id4, __id4 != 0 ? date.getTime() : 0, __id5, __id5 != 0 ? statusConverter.convertToDatabaseValue(status).intValue() : 0, __ID_tariff_id, entity.tariff_id,
        0, 0, 0, 0, 0, 0,
        0, 0.0F, 0, 0.0);
    // An id of 0 asks the store for a new id; writing it back makes a later put of the same object
    // update that row.
    entity.id = __assignedId;

    return __assignedId;
  }

  static final class Factory implements CursorFactory<BalanceHistoryItem> {
    @Override
    public Cursor<BalanceHistoryItem> createCursor(Transaction tx, long cursorHandle,
        BoxStore boxStoreForEntities) {
      return new BalanceHistoryItemCursor(tx, cursorHandle, boxStoreForEntities);
    }
  }
}
