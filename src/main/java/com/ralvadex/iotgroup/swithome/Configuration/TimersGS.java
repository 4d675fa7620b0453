package com.ralvadex.iotgroup.swithome.Configuration;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.ralvadex.iotgroup.swithome.R;

import java.util.Calendar;

/**
 * Shows date and time pickers, writes the formatted choice into an EditText and copies it into the
 * caller's start or finish Calendar, chosen by the EditText's id.
 */
public class TimersGS {

    TimePickerDialog recogerHora;
    DatePickerDialog recogerFecha;
    private final String CERO = "0";
    private final String DOS_PUNTOS = ":";
    private final String BARRA = "/";

    long startTimeToSend;

    //Calendario para obtener fecha & hora
    public final Calendar c = Calendar.getInstance();

    //Variables para obtener la hora hora
    final int hora = c.get(Calendar.HOUR_OF_DAY);
    /**
     * These defaults are read once, when the object is built, so a dialog opened much later still
     * starts on that moment.
     */
    final int minuto = c.get(Calendar.MINUTE);

    //Variables para obtener la fecha
    final int mes = c.get(Calendar.MONTH);
    final int dia = c.get(Calendar.DAY_OF_MONTH);
    final int anio = c.get(Calendar.YEAR);

    void obtenerFecha(final EditText writeHere, Context context, Calendar cStart, Calendar cFinish){
        recogerFecha = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                //Formateo el día obtenido: antepone el 0 si son menores de 10
                String diaFormateado = (dayOfMonth < 10)? CERO + String.valueOf(dayOfMonth):String.valueOf(dayOfMonth);
                //Formateo el mes obtenido: antepone el 0 si son menores de 10
                String mesFormateado = (++monthOfYear < 10)? CERO + String.valueOf(monthOfYear):String.valueOf(monthOfYear);
                //Muestro la fecha con el formato deseado
                writeHere.setText(diaFormateado + BARRA + mesFormateado + BARRA + year);
                // cF starts from the current time; set() with six fields leaves milliseconds
                // unchanged, so unixTimeDate is midnight of the picked day plus the current
                // millisecond.
                Calendar cF = Calendar.getInstance();
                cF.set(recogerFecha.getDatePicker().getYear(),recogerFecha.getDatePicker().getMonth(), recogerFecha.getDatePicker().getDayOfMonth(), 0, 0, 0);
                long unixTimeDate = cF.getTimeInMillis() ;
                if(writeHere.getId() == R.id.dateStartData) {
                    // The last start date picked is kept, as the finish dialog's minimum.
                    startTimeToSend = unixTimeDate;

                    cStart.set(Calendar.YEAR, recogerFecha.getDatePicker().getYear());
                    cStart.set(Calendar.MONTH, recogerFecha.getDatePicker().getMonth());
                    cStart.set(Calendar.DAY_OF_MONTH, recogerFecha.getDatePicker().getDayOfMonth());
                    Log.i("Hola marta",""+writeHere.getId());
                }else if(writeHere.getId() == R.id.dateFinishData) {
                    cFinish.set(Calendar.YEAR, recogerFecha.getDatePicker().getYear());
                    cFinish.set(Calendar.MONTH, recogerFecha.getDatePicker().getMonth());
                    cFinish.set(Calendar.DAY_OF_MONTH, recogerFecha.getDatePicker().getDayOfMonth());
                }

            }
        },anio, mes, dia);

        //Evitar que se pueda elegir una fecha anterior a tal y como esta
        if(startTimeToSend == 0 || writeHere.getId() == R.id.dateStartData){
            // Subtracting one second keeps today selectable, because the minimum and the picker's
            // current date come from nearly the same instant.
            recogerFecha.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }else{
            // Once a start date is set, the finish date dialog refuses days before it.
            recogerFecha.getDatePicker().setMinDate(startTimeToSend);
        }

        //Muestro el widget
        recogerFecha.show();
    }

    //Widget seleccionar hora
    void obtenerHora(final EditText writeHere, Context context, Calendar cStart, Calendar cFinish){
        recogerHora = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                //Formateo el hora obtenido: antepone el 0 si son menores de 10
                String horaFormateada =  (hourOfDay < 10)? CERO + hourOfDay : String.valueOf(hourOfDay);
                //Formateo el minuto obtenido: antepone el 0 si son menores de 10
                String minutoFormateado = (minute < 10)? CERO + minute:String.valueOf(minute);
                //Obtengo si es am o pm
                String am_pm = (hourOfDay < 12)? "a.m.": "p.m.";
                //Muestro la hora con el formato deseado
                writeHere.setText(horaFormateada + DOS_PUNTOS + minutoFormateado + " " + am_pm);
                if(writeHere.getId() == R.id.hourStartData) {
                    // Only hour and minute change here, so seconds and milliseconds left in cStart
                    // come from whatever the caller put there.
                    cStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cStart.set(Calendar.MINUTE, minute);
                }else if(writeHere.getId() == R.id.hourFinishData){
                    cFinish.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cFinish.set(Calendar.MINUTE, minute);
                }

            }
        }, hora, minuto, false);
        recogerHora.show();
    }
}
