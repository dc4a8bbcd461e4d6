/*
 * Checks that ModelHelper turns a message list into JSON and back without losing any field, and
 * that an empty string or an empty JSON array yields an empty list.
 */
package elvenia.pash.helper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Date;

import elvenia.pash.model.MessageModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ModelHelperTest {

    private final ModelHelper helper = new ModelHelper();

    @Test
    public void aMessageListSurvivesJsonWithItsDatesRepeatAndInterval() {
        MessageModel full = new MessageModel();
        full.setMessageName("full.mp3");
        // Each of the three dates differs, so a field swapped or dropped in the JSON would fail
        // its own assertion.
        full.setMessageDate(new Date(126, 11, 17, 0, 30));
        full.setMessagePlayDate(new Date(126, 11, 17, 12, 15));
        full.setMessageReceivedDate(new Date(126, 0, 5, 23, 59));
        full.setMessageRepeat(3);
        full.setMessageInterval(15);
        // A message with only a name checks that missing dates come back null and missing numbers
        // as zero.
        MessageModel bare = new MessageModel();
        bare.setMessageName("bare.mp3");
        ArrayList<MessageModel> list = new ArrayList<>();
        list.add(full);
        list.add(bare);

        ArrayList<MessageModel> back = helper.getMessageModels(helper.MessageModelListToJson(list));

        assertEquals(2, back.size());
        assertEquals("full.mp3", back.get(0).getMessageName());
        assertEquals(full.getMessageDate(), back.get(0).getMessageDate());
        assertEquals(full.getMessagePlayDate(), back.get(0).getMessagePlayDate());
        assertEquals(full.getMessageReceivedDate(), back.get(0).getMessageReceivedDate());
        assertEquals(3, back.get(0).getMessageRepeat());
        assertEquals(15, back.get(0).getMessageInterval());
        assertEquals("bare.mp3", back.get(1).getMessageName());
        assertNull(back.get(1).getMessageDate());
        assertEquals(0, back.get(1).getMessageRepeat());
    }

    @Test
    public void anEmptyListGivesNoMessages() {
        // Both the empty string, the default other tests pass when Messages is unset, and an empty
        // JSON array must give an empty list.
        assertTrue(helper.getMessageModels("").isEmpty());
        assertTrue(helper.getMessageModels("[]").isEmpty());
    }
}
