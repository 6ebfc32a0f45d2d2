/*
 * Holds one month of usage figures as strings that each start at "0", tagged with a date, and
 * sorts newest first.
 */
package fi.melvono.mtntablet.datatypes;

import java.util.Date;

public class UsageMonth implements Comparable
{
 /**
  * Null by default. It must be set before sorting, since compareTo dereferences it on both sides.
  */
 public Date date = null;
 public String calls_quantity = "0";
 public String calls_total_cost = "0";
 public String calls_total_outgoing_time = "0";
 public String calls_on_net_peak = "0";
 public String calls_on_net_off_peak = "0";
 public String calls_on_net_standard = "0";
 public String calls_off_net_peak = "0";
 public String calls_off_net_off_peak = "0";
 public String calls_off_net_standard = "0";
 public String calls_fixed_peak = "0";
 public String calls_fixed_off_peak = "0";
 public String calls_fixed_standard = "0";
 public String sms_quantity = "0";
 public String sms_total_cost = "0";
 public String sms_on_net_peak = "0";
 public String sms_on_net_off_peak = "0";
 public String sms_off_net_peak = "0";
 public String sms_off_net_off_peak = "0";
 public String sms_free_sms = "0";
 public String sms_bundle_sms = "0";
 public String mms_quantity = "0";
 public String mms_total_cost = "0";
 public String data_quantity = "0";
 public String data_total_cost = "0";
 public String recharge_airtime = "0";
 public String recharge_expiry = "0";
 public String recharge_total = "0";
 public String recharge_amount = "0";
 public String misc_migrations = "0";
 public String misc_voicemail = "0";
 public String misc_content = "0";

 @Override
 public int compareTo(Object arg0)
 {
  // The cast is unchecked, so comparing with anything other than a UsageMonth throws
  // ClassCastException.
  UsageMonth other = (UsageMonth) arg0;
  // Negating Date.compareTo reverses the natural order. For two months one month apart, the later
  // one sorts first.
  return - this.date.compareTo(other.date); //most recent first
 }
}
