/*
 * Stand-in for the offers script that the app fetches from URL_JAVASCRIPT, served by OffersServer
 * (which puts its own address in for $(HOST)). The app reads the NXDD_OFFERS_URL line, fetches
 * that page, loads it into a WebView with jQuery and calls nxddGetOffers() on it.
 */
var NXDD_OFFERS_URL = 'http://$(HOST)/$(LANG)/LiveShopping';

/* The first number in a text, without the ’ that groups thousands: "instead of 1’299.–" gives "1299". */
function nxddNumber(text) {
    var match = /\d+(\.\d+)?/.exec((text || '').replace(/’/g, ''));
    return match ? match[0] : null;
}

function nxddGetOffers() {
    var origin = /^\w+:\/\/[^\/]+/.exec(NXDD_OFFERS_URL)[0];
    var products = [];
    $('article.daily-offer').each(function () {
        var offer = $(this);
        var href = offer.find('a.overlay').attr('href');
        // With scripting on, a noscript element holds its markup as text.
        var noscript = offer.find('noscript');
        var src = noscript.find('img').attr('src') || (/src="([^"]*)"/.exec(noscript.text()) || [])[1];
        var priceBox = offer.find('div.product-price').clone();
        var priceBefore = nxddNumber(priceBox.find('span.product-price-appendix').text()) || '-1';
        priceBox.find('span.product-price-currency, span.product-price-appendix').remove();
        var price = nxddNumber(priceBox.text());
        var piecesLeft = nxddNumber(offer.find('div.daily-offer__stock > div.top').text()) || '0';
        var piecesTotal = nxddNumber(offer.find('div.daily-offer__stock > div.bottom').text()) || '0';
        var name = $.trim(offer.find('h5.product-name').text());
        var soldOut = piecesLeft === '0';
        products.push({
            id: /\d+$/.exec(href)[0],
            bitmapUrl: origin + src,
            productUrl: origin + href,
            stock: $.trim(offer.find('div.daily-offer__stock').text()),
            price: price,
            priceBefore: priceBefore,
            brand: $.trim(offer.find('h5.product-name strong').text()),
            name: name,
            date: $.trim(offer.find('div.daily-offer__date').text()),
            piecesTotal: piecesTotal,
            piecesLeft: piecesLeft,
            category: $.trim(offer.find('span.product-type').text()),
            notify: !soldOut,
            price_tag: 'CHF ' + price + (priceBefore === '-1' ? '' : ' / ' + priceBefore),
            name_tag: name,
            stock_tag: soldOut ? 'sold out' : piecesLeft + ' / ' + piecesTotal,
            color_primary: soldOut ? '#e6e0e0e0' : '#e6ffe94f',
            color_secondary: soldOut ? '#FF9E9E9E' : '#FFFEE21D',
            color_tertiary: soldOut ? '#FF616161' : '#FFC8A800'
        });
    });
    return {products: products};
}
