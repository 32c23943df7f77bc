/*
 * Shows a fixed text on how to buy a ticket, plus the common options menu that hands each choice
 * to TabbedActivity with the chosen item id.
 */
package com.cinema;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ru.zenlaro.R;

public class InstructionActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);

        // The text is an inline Russian HTML string in five numbered paragraphs: pick a film, pick
        // a session, pick seats, enter payment data, and present the received code at the cinema.
        // Html.fromHtml turns the p and b tags into styled text, and the view is filled only if
        // the layout has it.
        TextView instructionsView = (TextView) findViewById(R.id.instructions_view);
        if (instructionsView != null) {
            instructionsView.setText(Html.fromHtml("<p>Уважаемый посетитель сайта cinema.example, чтобы приобрести билет в кино, нужно            выполнить несколько несложных действий:        </p>" +     

                    		"            <p><b>1.</b> Воспользуйтесь главной страницей, поиском, или одним из разделов приложения, чтобы выбрать интересующий                Вас фильм из общего списка, или из расписания Вашего любимого кинотеатра.</p>" +     

                    		"            <p><b>2.</b> Выберите сеанс в удобном для Вас кинотеатре. Сеансы 3D и IMAX особо обозначены в списке.</p>" +     

                    		"            <p><b>3.</b> Выберите места в зале, стоимость билетов рассчитывается автоматически. Нажмите кнопку \"продолжить\".</p>" +     

                    		"            <p><b>4.</b> Введите данные для платежа (номер карты, номер телефона) и дождитесь завершения процесса.</p>" +     

                    		"            <p><b>5.</b> Полученный код (придёт на электронную почту или в SMS) Вам нужно будет предъявить в кинотеатре кассиру                " +     
                    		"или администратору, либо ввести его в терминал (установлены не во всех кинотеатрах), после чего вы                сможете пройти в зал и наслаждаться фильмом.            </p>"));            

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item opens TabbedActivity, carrying its id in the child_activity extra.
        Intent intent = new Intent(this, TabbedActivity.class);
        intent.putExtra("child_activity", item.getItemId());
        startActivity(intent);
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These are the same four items, ids and order as on the other screens. The ids are Types
        // constants, so onOptionsItemSelected passes them on unchanged.
        menu.add(Menu.NONE, Types.MOVIES, Types.MOVIES, getResources().getString(R.string.title_movies       )).setIcon(R.drawable.menu_selected_movies        );
        menu.add(Menu.NONE, Types.CINEMAS, Types.CINEMAS, getResources().getString(R.string.title_cinemas      )).setIcon(R.drawable.menu_selected_cinema        );
        menu.add(Menu.NONE, Types.PROFILE, Types.PROFILE, getResources().getString(R.string.title_profile      )).setIcon(R.drawable.menu_selected_tickets       );
        menu.add(Menu.NONE, Types.HELP, Types.HELP, getResources().getString(R.string.title_help         )).setIcon(R.drawable.menu_selected_help          );
        return super.onCreateOptionsMenu(menu);
    }
}
