package com.miveria;

import com.miveria.models.PrivateNumberResponse;
import com.miveria.models.SecureCallContext;
import com.miveria.models.Subscription;

import org.junit.Test;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/**
 * Private numbers (job 15) and subscription sync: a number is checked (taken, subscription needed,
 * available), claimed, and then is the settings number.
 */
public class PrivateNumberTest extends AppTestCase {
    private final List<Integer> _checks = new CopyOnWriteArrayList<>();
    private final List<Boolean> _claims = new CopyOnWriteArrayList<>();

    @Test
    public void checkThenClaimAfterSubscribing() throws Exception {
        SecureCallContext context = connected();
        context.attachPrivateNumberEvents(new SecureCallContext.SecureCallContextPrivateNumberEvents() {
            @Override
            public void onPrivateNumberResponse(PrivateNumberResponse response) {
                _checks.add(response.getResult());
            }

            @Override
            public void onGetPrivateNumberResponse(boolean isSuccess) {
                _claims.add(isSuccess);
            }
        });
        Party party = new Party();
        party.close();
        final String wanted = String.format("%08X", new Random().nextInt());
        SecureCallSettings settings = SecureCallSettings.getInstance();
        String own = settings.getLocalSecureCallNumber();

        assertEquals(2, check(party.number));
        assertEquals(3, check(wanted));
        context.getPrivateNumber(wanted);
        waitFor(() -> _claims.size() == 1);
        assertEquals(false, _claims.get(0));
        assertEquals(own, settings.getLocalSecureCallNumber());

        context.sendSubscription(new Subscription("subscription_one_month", UUID.randomUUID().toString(), System.currentTimeMillis()));
        waitFor(() -> check(wanted) == 1);
        context.getPrivateNumber(wanted);
        waitFor(() -> _claims.size() == 2);
        assertEquals(true, _claims.get(1));
        assertEquals(wanted, settings.getLocalSecureCallNumber());
        assertEquals(2, check(wanted));
    }

    private int check(String number) throws Exception {
        _checks.clear();
        SecureCallContext.getInstance().checkNumberIsAvailable(number);
        waitFor(() -> !_checks.isEmpty());
        return _checks.get(0);
    }
}
